/*
 * Three plain constants with no fields or behaviour of their own.
 */
package com.solrovia.playfi.sdk.controller;

public enum NegotiationResultEnum {
    SUCCESS,
    FAIL_CONNECTED,
    FAIL_NOT_CONNECTED
}
