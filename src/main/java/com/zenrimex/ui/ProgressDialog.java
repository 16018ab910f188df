/*
 * A dialog that shows progress as a percentage and as a count. It has an optional cancel button,
 * and a back-key cancel that posts a what = -1 message to a caller-supplied Handler instead of
 * closing the dialog. setProgress does not touch views directly: it packs the value into a Message
 * for an internal handler, which holds the dialog through a WeakRefHandler and, on handling,
 * updates the bar, the ratio text and the count text. createHorizontal is the builder method that
 * looks up those three views. The ratio divides by the max that setMax stores.
 */
package com.zenrimex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrimex.core.R;

public class ProgressDialog extends Dialog {

    /**
     * Set by createHorizontal from the inflated layout; the handler writes to them when a progress
     * message arrives.
     */
    private ProgressBar progressBar;
    private TextView ratioView;
    private TextView messageView;
    private long max;
    private Handler cancelHandler;

    private ProgressDialog (Context context, int type, Handler cancelHandler)
    {
        super(context,type);
        this.cancelHandler = cancelHandler;
    }

    /**
     * Created with this dialog as its referent; handleMessage casts the referent back to
     * ProgressDialog and skips the update when it is null.
     */
    private final ProgressHandler<ProgressDialog> progressHandler = new ProgressHandler<>(this);

    /**
     * The bar always runs from 0 to 100 because it shows a percentage. The real total is kept in
     * max for the ratio and the count text.
     */
    public void setMax(long value)
    {
        progressBar.setMax(100);
        max = value;
    }

    /**
     * A long does not fit in one int arg, so values above Integer.MAX_VALUE are split. For
     * example, 3,000,000,000 becomes arg1 2147483647 and arg2 852516353, which the handler adds
     * back into a long.
     */
    public void setProgress(long value)
    {
        Message msg = new Message();
        msg.what = 0;
        if(value> 0x7fffffff){
            msg.arg1 = 0x7fffffff;
            msg.arg2 = (int)(value-0x7fffffff);
        }else{
            msg.arg1 = (int)value;
            msg.arg2 = 0;
        }
        progressHandler.sendMessage(msg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is consumed here and not passed to the default handling; it only notifies
        // cancelHandler when one was given.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if(keyCode == KeyEvent.KEYCODE_BACK){
                if (cancelHandler != null)
                {
                    Message msg = new Message();
                    msg.what = -1;
                    cancelHandler.sendMessage(msg);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    static class ProgressHandler<E> extends WeakRefHandler<E>
    {
        public ProgressHandler (E ref){
            super(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgressDialog dlg = (ProgressDialog)getReferent();
            if (dlg != null) {
                switch(msg.what)
                {
                    case 0:
                        // Rebuilds the long from the two args, then rounds progress/max*100.
                        // Progress 50 of max 200 gives 25, shown as 25% and 50/200.
                        long progress = (long)msg.arg1+msg.arg2;
                        long ratio = Math.round((double)progress/dlg.max*100);
                        dlg.progressBar.setProgress((int)ratio);
                        dlg.ratioView.setText(String.format("%d",ratio)+"%");
                        dlg.messageView.setText(Long.toString(progress)+"/"+Long.toString(dlg.max));
                        break;
                }
            }
        }
    }

    public static class ProgressDialogBuilder
    {
        private Context context;
        private Handler cancelHandler;
        private String message;

        /**
         * The message text is resolved here once and is only placed into the layout by create().
         */
        public ProgressDialogBuilder(Context c, int messageId, Handler cancelHandler)
        {
            context = c;
            message = (String)c.getText(messageId);
            this.cancelHandler = cancelHandler;
        }

        /**
         * When withCancel is false, this hides the divider and the button and zeroes the button
         * height so no gap is left.
         */
        public ProgressDialog create(boolean withCancel)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Returns null when the inflater service is unavailable, so callers get no dialog in
            // that case.
            if (inflater == null)
                return null;

            ProgressDialog d = new ProgressDialog(context,R.style.AppTheme_Dialog,cancelHandler);
            View contentVew = inflater.inflate(R.layout.progressdlg, null);
            d.addContentView(contentVew, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

            ((TextView)contentVew.findViewById(R.id.customize_pb_message)).setText(message);

            // Neither back nor a touch outside cancels the dialog. The key listener swallows the
            // search key and lets other keys through.
            d.setCancelable(false);
            d.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode== KeyEvent.KEYCODE_SEARCH)
                        return true;
                    return false;
                }
            });


            Button cancelBtn = (Button) contentVew.findViewById(R.id.progress_cancel);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelHandler != null)
                    {
                        Message msg = new Message();
                        msg.what = -1;
                        cancelHandler.sendMessage(msg);
                    }
                }
            });
            if (!withCancel)
            {
                contentVew.findViewById(R.id.line).setVisibility(View.GONE);
                cancelBtn.setVisibility(View.GONE);
                cancelBtn.getLayoutParams().height=0;
            }

            d.setContentView(contentVew);
            return d;
        }

        public ProgressDialog createHorizontal(boolean cancelable)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null)
                return null;

            ProgressDialog d = new ProgressDialog(context,R.style.AppTheme_Dialog,cancelHandler);
            View contentVew;
            // The cancelable variant uses its own layout with a cancel button; the plain layout
            // has no button to wire.
            if (cancelable)
            {
                contentVew = inflater.inflate(R.layout.progressdlg_hori_cancelable, null);
                Button cancelButton = (Button)contentVew.findViewById(R.id.progress_cancel);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cancelHandler != null)
                        {
                            Message msg = new Message();
                            msg.what = -1;
                            cancelHandler.sendMessage(msg);
                        }
                    }
                });
            }
            else
                contentVew = inflater.inflate(R.layout.progressdlg_hori, null);

            d.addContentView(contentVew, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

            d.setCancelable(false);
            d.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode== KeyEvent.KEYCODE_SEARCH)
                        return true;
                    return false;
                }
            });

            // Filling the dialog's view fields here is what lets setMax and progress messages
            // update this dialog.
            d.progressBar = (ProgressBar)contentVew.findViewById(R.id.customize_pbh_pb);
            DisplayMetrics metrics = new DisplayMetrics();
            d.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            // Writes 61.8% of the display width into the window's layout attributes; on a
            // 1080-pixel-wide display that is 667.
            lp.width = (int)(metrics.widthPixels*0.618);

            d.ratioView = (TextView)contentVew.findViewById(R.id.customize_pbh_ratio);
            d.messageView = (TextView)contentVew.findViewById(R.id.customize_pbh_message);

            // Placeholder texts until the first progress message replaces them.
            d.ratioView.setText("0%");
            d.messageView.setText("0/100");

            d.setContentView(contentVew);
            return d;
        }
    }
}
