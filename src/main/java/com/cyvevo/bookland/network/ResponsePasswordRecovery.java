package com.cyvevo.bookland.network;

/**
 * The answer to a password recovery request: its type ("email" or "webpage") and link.
 */
final class ResponsePasswordRecovery extends ResponseBase {

    public PasswordRecovery password_recovery;

    public static final class PasswordRecovery {
        public String type;
        public String link;
    }
}
