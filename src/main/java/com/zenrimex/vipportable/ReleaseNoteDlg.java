/*
 * Builds a themed dialog that shows the app's release note. Builder.createdlg inflates the
 * releasenote_dlg layout, fills its title and body, and wires its OK button to dismiss the dialog.
 * The two constructors only forward to Dialog, so the texts and the button are set only on dialogs
 * made through the builder.
 */
package com.zenrimex.vipportable;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Dialog showing the release note of the current version
 */
public class ReleaseNoteDlg extends Dialog {

    public ReleaseNoteDlg(Context context, int theme) {
        super(context, theme);

    }

    public ReleaseNoteDlg(Context context) {
        super(context);
    }

    public static class Builder {
        Context context;


        public Builder(Context context) {
            this.context = context;
        }


        /**
         * Returns the dialog without showing it, so the caller must call show(). The context must
         * be able to host a dialog window.
         */
        public ReleaseNoteDlg createdlg() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final ReleaseNoteDlg dialog = new ReleaseNoteDlg(context, R.style.AppTheme_Dialog);
            View layout = inflater.inflate(R.layout.releasenote_dlg, null);
            dialog.addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

            // The listener captures this same final dialog instance, so OK closes exactly the
            // dialog being built.
            layout.findViewById(R.id.okbtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            TextView tv = (TextView) layout.findViewById(R.id.content);

            tv.setText(R.string.release_note_content);

            tv = (TextView) layout.findViewById(R.id.title);
            // The title is the version name from HelperClass, then a space, then the release_note
            // string.
            tv.setText(HelperClass.GetAppVerName(context) + " " + context.getText(R.string.release_note));


            dialog.setContentView(layout);
            return dialog;
        }

    }
}
