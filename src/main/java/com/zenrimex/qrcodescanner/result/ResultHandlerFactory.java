/*
 * Builds the handler for a decoded barcode: makeResultHandler parses the raw ZXing result with
 * ResultParser, logs its display text, and wraps it in a ProductResultHandler whatever kind of
 * result the parser chose.
 */
package com.zenrimex.qrcodescanner.result;

import android.util.Log;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.zenrimex.qrcodescanner.CaptureActivity;

/**
 * Builds a ResultHandler for the decoded barcode data.
 */
public final class ResultHandlerFactory {


    /**
     * Delegates to ZXing's ResultParser, which picks the ParsedResult subtype from the raw text.
     */
    private static ParsedResult parseResult(Result rawResult) {

        ParsedResult result = ResultParser.parseResult(rawResult);
        return result;
    }

    public static ResultHandler makeResultHandler(CaptureActivity activity,Result rawResult)
    {
        ParsedResult result = parseResult(rawResult);
        Log.e("ds", "makeResultHandler: " + result.getDisplayResult());
        return new ProductResultHandler(activity, result, rawResult);
    }


}
