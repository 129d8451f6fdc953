/*
 * Response whose only added field is the cart_id element, kept as a string.
 */
package com.cyvevo.bookland.network;

final class ResponseCart extends ResponseBase {

    public String cart_id;

}
