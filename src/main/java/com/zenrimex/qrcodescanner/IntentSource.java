/*
 * Four constants naming an intent's source, with NONE meaning no source.
 */
package com.zenrimex.qrcodescanner;

enum IntentSource {
    NATIVE_APP_INTENT,
    PRODUCT_SEARCH_LINK,
    ZXING_LINK,
    NONE
}
