package com.brarezo.library.billing;

/**
 * The answers of the store's billing service to a request.
 */
public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_ITEM_UNAVAILABLE
}
