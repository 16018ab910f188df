/*
 * Builds a dialog with a title, either a message or an editable text field, and two buttons. A
 * Builder collects the texts and listeners, and createMessageBox then inflates the messagebox
 * layout. The bmsg flag passed to the Builder decides whether the supplied text is shown as a
 * read-only message or placed in the edit field. GetInputString reads the edit field back from the
 * layout kept by the last createMessageBox call, so it has to come after that call.
 */
package com.zenrimex.vipportable;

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

public class MessageBoxEx extends Dialog {

	public MessageBoxEx(Context context, int theme) {
		super(context, theme);
	}

	public MessageBoxEx(Context context) {
		super(context);
	}

	/**
	 * Helper class for creating a custom dialog
	 */
	public static class Builder {
		private Context context;
		private String m_title;
		private String m_inputText;
		private boolean m_bmsg;
		private String m_positiveButtonText;
		private String m_negativeButtonText;

		/**
		 * Root of the inflated layout; createMessageBox sets it and GetInputString reads it, and
		 * it stays null until the dialog is created.
		 */
		private View m_layout;

		private DialogInterface.OnClickListener m_positiveButtonClickListener,
				m_negativeButtonClickListener;

		public Builder(Context context, int title, String inputtext, boolean bmsg) {
			this.context = context;
			// The title resource is resolved at once, and the cast requires its text to be a plain
			// String.
			this.m_title = (String) context.getText(title);
			this.m_inputText = inputtext;
			this.m_bmsg = bmsg;
		}

		public void SetTitle(String sztitle) {
			this.m_title = sztitle;
		}

		/**
		 * Ignores the given view; the dialog always uses its own layout
		 */

		public Builder setContentView(View v) {
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 */
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.m_positiveButtonText = (String) context
					.getText(positiveButtonText);
			this.m_positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.m_positiveButtonText = positiveButtonText;
			this.m_positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 */
		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.m_negativeButtonText = (String) context
					.getText(negativeButtonText);
			this.m_negativeButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.m_negativeButtonText = negativeButtonText;
			this.m_negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Create the custom dialog
		 */
		public MCPropertiesDialog createMessageBox() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final MCPropertiesDialog dialog = new MCPropertiesDialog(context,
					R.style.AppTheme_Dialog);

			m_layout = inflater.inflate(R.layout.messagebox, null);

			dialog.addContentView(m_layout, new WindowManager.LayoutParams(
					WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
			// set the message title
			((TextView) m_layout.findViewById(R.id.mb_title))
					.setText(m_title);
			// set the confirm button
			((Button) m_layout.findViewById(R.id.mb_okbtn))
					.setText(m_positiveButtonText);
			// The handler only forwards the click to the listener along with this dialog and
			// BUTTON_POSITIVE; dismissing is up to the listener. A button with no listener still
			// shows its text but gets no handler here.
			if (m_positiveButtonClickListener != null) {
				((Button) m_layout.findViewById(R.id.mb_okbtn))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								m_positiveButtonClickListener.onClick(dialog,
										DialogInterface.BUTTON_POSITIVE);

							}
						});
			}
			((Button) m_layout.findViewById(R.id.mb_cancelbtn))
					.setText(m_negativeButtonText);

			if (m_negativeButtonClickListener != null) {
				((Button) m_layout.findViewById(R.id.mb_cancelbtn))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								m_negativeButtonClickListener.onClick(dialog,
										DialogInterface.BUTTON_NEGATIVE);
							}
						});
			}

			TextView tv = (TextView) m_layout.findViewById(R.id.mb_msg);
			EditText et = (EditText) m_layout.findViewById(R.id.mb_edit);

			// When the edit field gains focus, the cursor moves to the end of its text and the
			// soft keyboard is asked to stay visible.
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.e("messagebox", "onFocusChange: " + hasFocus);
					if (hasFocus) {
						((EditText) v).setSelection(((EditText) v).getText()
								.length());
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			// Only one of the two text views is used; the other's layout height is set to 0 so it
			// takes no space. With bmsg true the text appears in mb_msg, otherwise it is editable
			// in mb_edit.
			if (m_bmsg) {
				et.getLayoutParams().height = 0;
				tv.setText(m_inputText);
			} else {
				tv.getLayoutParams().height = 0;
				et.setText(m_inputText);
			}

			dialog.setContentView(m_layout);
			return dialog;
		}

		public String GetInputString() {
			// Returns null until createMessageBox has run; after that it returns the edit field's
			// current text, even in message mode where that field is collapsed.
			if (m_layout != null) {
				EditText et = (EditText) m_layout.findViewById(R.id.mb_edit);
				return et.getText().toString();
			}
			return null;
		}
	}
}
