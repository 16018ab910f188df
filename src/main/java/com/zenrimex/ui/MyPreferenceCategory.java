package com.zenrimex.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenrimex.core.R;

public class MyPreferenceCategory extends PreferenceCategory {


    public MyPreferenceCategory(Context context) {
        super(context);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        // The bound view must contain a TextView with id android.R.id.title. Its text is tinted
        // with R.color.primaryColor on every bind.
        super.onBindView(view);
        ((TextView)view.findViewById(android.R.id.title)).setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.primaryColor));
    }
}
