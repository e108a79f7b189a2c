package com.dorbevex.android.internal.network;

/**
 * The HTTP methods the SDK uses; the name is what is sent.
 */
enum HTTPMethod {
    /**
     * The constant name is sent as the method, so renaming a constant breaks requests.
     */
    GET,
    POST,
    PUT
}
