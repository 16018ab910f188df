/*
 * A builder collects a title, button captions, listeners and content, then create() inflates a
 * layout into a themed dialog and wires it up. The same layout holds both a message TextView and
 * an EditText. messageMode decides which of them gets the content, and the other is collapsed to
 * zero height. After create(), getInputText reads back whatever is in the EditText.
 */
package com.zenrimex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrimex.core.R;

public class MessageBox extends Dialog {

    protected MessageBox() {
        super(null);
    }

    public static class MessageBoxBuilder{

        private String title;
        private String positiveText;
        private String negativeText;

        private String content;
        private boolean messageMode; // true for treat "content" as message, false for prefilled edittext

        private Context context;

        /**
         * Resolves the title from a resource id at once. setTitle can later replace it with a
         * plain string, which only has an effect if it is called before create().
         */
        public MessageBoxBuilder(Context c, int titleId, String content, boolean messageMode)
        {
            context=c;
            title = (String) c.getText(titleId);
            this.content = content;
            this.messageMode = messageMode;
        }

        private View contentView;

        /**
         * Call the button setters before this, since captions and listeners are read here and
         * later changes do not reach a dialog already created. Each call inflates a fresh view and
         * replaces contentView, so getInputText follows the most recently created dialog.
         */
        public PropertyDialog create()
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            PropertyDialog d = new PropertyDialog(context,R.style.AppTheme_Dialog);
            contentView = inflater.inflate(R.layout.messagebox, null);
            d.addContentView(contentView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

            TextView tv;
            tv=(TextView)contentView.findViewById(R.id.mb_title);
            tv.setText(title);
            //add buttons
            ((Button)contentView.findViewById(R.id.mb_okbtn)).setText(positiveText);
            // Without a listener the button still shows its caption, but this code attaches no
            // click handler to it.
            if (positiveListener != null)
                contentView.findViewById(R.id.mb_okbtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positiveListener.onClick(d,BUTTON_POSITIVE);
                    }
                });

            ((Button)contentView.findViewById(R.id.mb_cancelbtn)).setText(negativeText);
            if (negativeListener != null)
                contentView.findViewById(R.id.mb_cancelbtn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        negativeListener.onClick(d,BUTTON_NEGATIVE);
                    }
                });

            TextView messageTextView = (TextView) contentView.findViewById(R.id.mb_msg);
            final EditText editText = (EditText) contentView.findViewById(R.id.mb_edit);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Log.e("messagebox","onFocusChange: "+ hasFocus);
                    // On gaining focus, the cursor moves to the end of the prefilled text and the
                    // dialog window asks for the soft keyboard to stay visible.
                    if (hasFocus){
                        editText.setSelection(editText.getText().length());
                        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            // Setting the height through the existing layout params collapses the unused view; it
            // stays in the hierarchy but takes no space.
            if (messageMode)
            {
                editText.getLayoutParams().height=0;
                messageTextView.setText(content);
            }
            else
            {
                messageTextView.getLayoutParams().height=0;
                editText.setText(content);
            }
            d.setContentView(contentView);
            return d;
        }

        /**
         * Returns the builder so the setters can be chained before create().
         */
        public MessageBoxBuilder setPositiveButton(int titlte, DialogInterface.OnClickListener listener)
        {
            this.positiveText = (String) context.getText(titlte);
            this.positiveListener=listener;
            return this;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public MessageBoxBuilder setNegativeButton(int titlte, DialogInterface.OnClickListener listener)
        {
            this.negativeText = (String) context.getText(titlte);
            this.negativeListener=listener;
            return this;
        }
        /**
         * Returns null before create() has run. Afterwards it reads the EditText even in message
         * mode, where the builder never filled it.
         */
        public String getInputText(){
            if (contentView != null){
                EditText editText = (EditText) contentView.findViewById(R.id.mb_edit);
                return  editText.getText().toString();
            }
            return null;
        }
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
    }
}
