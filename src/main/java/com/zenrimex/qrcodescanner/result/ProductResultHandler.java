/*
 * Result handler for a decoded barcode that passes the activity, the parsed result and the raw
 * result unchanged to ResultHandler; searchButtonIds holds string resource ids for the web search,
 * e-mail, SMS and custom product search buttons.
 */
package com.zenrimex.qrcodescanner.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.zenrimex.core.R;

/**
 * A {@link ResultHandler} with product search buttons.
 */
public final class ProductResultHandler extends ResultHandler {

    private static final int[] searchButtonIds = {
            R.string.button_web_search,
            R.string.button_share_by_email,
            R.string.button_share_by_sms,
            R.string.button_custom_product_search,
    };

    public ProductResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        super(activity, result, rawResult);
    }


}
