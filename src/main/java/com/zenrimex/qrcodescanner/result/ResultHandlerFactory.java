package com.zenrimex.qrcodescanner.result;

import android.util.Log;

import com.google.a.b.b.q;
import com.google.a.b.b.u;
import com.google.a.m;
import com.zenrimex.qrcodescanner.CaptureActivity;

/**
 * Builds a ResultHandler for the decoded barcode data.
 */
public final class ResultHandlerFactory {


    /**
     * Kept apart from makeResultHandler so the raw result is converted in one place.
     */
    private static q parseResult(m rawResult) {

        q result = u.d(rawResult);
        return result;
    }

    public static ResultHandler makeResultHandler(CaptureActivity activity,m rawResult)
    {
        q result = parseResult(rawResult);
        Log.e("ds", "makeResultHandler: " + result.b());
        // Every result gets a ProductResultHandler; no other handler type is chosen here.
        return new ProductResultHandler(activity, result, rawResult);
    }


}
