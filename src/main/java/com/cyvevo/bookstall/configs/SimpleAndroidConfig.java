package com.cyvevo.bookstall.configs;

/**
 * Settings of the SimpleAndroid library look.
 */
public class SimpleAndroidConfig extends Config {
}
