/*
 * Builds a hint dialog from the dialog_hint layout with a title, a hint text and a checkbox.
 * Clicking ok passes the dialog to the listener with which set to 1 if the checkbox is ticked and
 * 0 if not. The click handler does not dismiss the dialog, so the listener has to do that.
 */
package com.zenrimex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenrimex.core.R;

public class HintDialog extends Dialog {
    public HintDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private DialogInterface.OnClickListener okClickListener;
        Context context;
        String title;
        String hint;
        String ok;

        public Builder(Context context,String title,String hint) {
            this.context = context;
            this.title = title;
            this.hint = hint;
        }

        public HintDialog createDialog() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Styled with R.style.AppTheme_Dialog and given its content by addContentView at full
            // width and content height.
            final HintDialog dialog = new HintDialog(context, R.style.AppTheme_Dialog);
            View layout = inflater.inflate(R.layout.dialog_hint, null);
            dialog.addContentView(layout, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

            ((TextView) layout.findViewById(android.support.design.R.id.title)).setText(title);

            ((TextView) layout.findViewById(R.id.content)).setText(hint);

            // The title and checkbox views are looked up with ids from android.support.design.R,
            // and the content view with an id from R.
            final CheckBox checkBox=(CheckBox) layout.findViewById(android.support.design.R.id.checkbox);

            layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener field is read when the click happens, so a setPositiveButton
                    // call made after createDialog still takes effect.
                    if (okClickListener != null) {
                        if(checkBox.isChecked()) okClickListener.onClick(dialog, 1);
                        else okClickListener.onClick(dialog, 0);
                    }
                }
            });


            return dialog;
        }

        /**
         * Returns this builder so calls can be chained before createDialog.
         */
        public HintDialog.Builder setPositiveButton(String buttonText, final DialogInterface.OnClickListener listener) {
            this.ok = buttonText;
            this.okClickListener = listener;
            return this;
        }
    }
}
