/*
 * Dialog fragment that shows a title, a hint text, a check box and an OK button.
 * Companion.newInstance stores the title and hint in the fragment arguments and the OK listener in
 * a field. onCreate reads the texts back, onCreateView puts them into the inflated layout, and the
 * OK button reports through the listener whether the box is ticked.
 */
package com.zenrimex.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenrimex.core.R;

import java.util.HashMap;

public final class HintDialogFragment extends AppCompatDialogFragment
{

    private String title = "title";
    private String hint = "hint";
    /**
     * Held only in a field, not in the arguments, so an instance the system recreates from its
     * arguments has no listener, and OK does nothing until setOkListener is called again.
     */
    private DialogInterface.OnClickListener okListener;

    private HashMap viewCache;

    /**
     * Single static entry point for building instances, reached as
     * HintDialogFragment.companion.newInstance(...).
     */
    public static final Companion companion = new Companion();

    public static final class Companion
    {
        private Companion()
        {
        }

        public final HintDialogFragment newInstance(String title,
                                                    String hint,
                                                    DialogInterface.OnClickListener okClickListener)
        {
            Bundle args = new Bundle();
            // The keys "title" and "hint" must match those read back in onCreate().
            args.putString("title", title);
            args.putString("hint", hint);
            HintDialogFragment f = new HintDialogFragment();
            f.setArguments(args);
            // Applies the AppTheme_Dialog style with the normal dialog frame; this has to happen
            // before the dialog is created.
            f.setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog);
            setOkListener(f, okClickListener);
            return f;
        }
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Bundle args = this.getArguments();
        String retrievedTitle = args != null ? args.getString("title") : null;
        // Missing arguments or a missing key fall back to the defaults "title" and "hint".
        this.title = retrievedTitle != null ? retrievedTitle : "title";
        Bundle args2 = this.getArguments();
        String retrievedHint = args2 != null ? args2.getString("hint") : null;
        this.hint = retrievedHint != null ? retrievedHint : "hint";
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_hint, container, false);
        View titleTV = root.findViewById(R.id.title);
        // The title and content views are filled only when they are present and are TextViews, but
        // the layout must contain a CheckBox with id checkbox and a view with id ok, since both
        // are used without checks.
        if(!(titleTV instanceof TextView))
            titleTV = null;
        if(titleTV != null)
            ((TextView)titleTV).setText(title);
        View hintTV = root.findViewById(R.id.content);
        if(!(hintTV instanceof TextView))
            hintTV = null;
        if(hintTV != null)
            ((TextView)hintTV).setText(hint);
        final CheckBox checkBox = (CheckBox)root.findViewById(R.id.checkbox);
        View okBtn = root.findViewById(R.id.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it)
            {
                // The second argument tells whether the check box is ticked
                if(checkBox.isChecked())
                {
                    // The fragment does not dismiss itself, so closing the dialog is left to the
                    // listener; without a listener the tap is ignored.
                    DialogInterface.OnClickListener listener = getOkListener(HintDialogFragment.this);
                    if(listener == null)
                        return;

                    DialogInterface dialog = (DialogInterface)HintDialogFragment.this.getDialog();
                    listener.onClick(dialog, 1);
                }
                else
                {
                    DialogInterface.OnClickListener listener = getOkListener(HintDialogFragment.this);
                    if(listener == null)
                        return;

                    DialogInterface dialog = (DialogInterface)HintDialogFragment.this.getDialog();
                    listener.onClick(dialog, 0);
                }

            }
        });
        return root;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Empties viewCache after the views are gone; nothing happens while it is null.
        this.clearViewCache();
    }

    /**
     * These static accessors let the Companion and the click callback reach the private listener
     * field.
     */
    public static final DialogInterface.OnClickListener getOkListener(HintDialogFragment hintDialogFragment)
    {
        return hintDialogFragment.okListener;
    }


    public static final void setOkListener(HintDialogFragment hintDialogFragment, DialogInterface.OnClickListener listener)
    {
        hintDialogFragment.okListener = listener;
    }
}
