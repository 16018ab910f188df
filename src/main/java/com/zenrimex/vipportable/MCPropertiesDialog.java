/*
 * Builds the property dialogs for a folder or a file. A Builder first resolves string resource IDs
 * into label text and stores the caller's value strings and an icon. createfolderdlg or
 * createfiledlg then inflates the matching layout, fills each label/value pair and wires the
 * optional positive button. The folder path reads only name, location, created and attributes. The
 * file path also reads size, modified and accessed, which only the longer Builder constructor
 * sets. setPositiveButton must be called before the create method, because the button text and
 * listener are read once, at creation.
 */
package com.zenrimex.vipportable;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Plain Dialog subclass; Builder supplies all of its content and passes in the dialog theme style.
 */
public class MCPropertiesDialog extends Dialog{
	public MCPropertiesDialog(Context context,int theme){
		super(context, theme);		
	}
	public static class Builder {
		private Context context;
		/**
		 * The plain fields (m_title, m_loc, ...) hold resolved resource text, and each *_detail
		 * field holds the caller's value string shown beside its label.
		 */
		private String m_name, m_title, m_loc, m_loc_detail, m_createtm, m_createtm_detail, m_attri, m_attri_detail;
		private String m_size, m_size_detail, m_modifiedtm, m_modifiedtm_detail, m_accessedtm, m_accessedtm_detail;
		private int m_iconid;
		private String m_positiveButtonText;
		/**
		 * OnClickListener here resolves to DialogInterface.OnClickListener, inherited through
		 * Dialog; it is called with the built dialog and BUTTON_POSITIVE.
		 */
		private OnClickListener m_positiveButtonClickListener;
		
		
		/**
		 * Folder variant: every int argument except icon is a string resource ID, resolved now
		 * through context.getText, so a bad ID fails here rather than at display time. Size,
		 * modified and accessed stay null, so pair this constructor with createfolderdlg.
		 */
		public Builder(Context context,int title,String name,int loc,String loc_detail,int createtm,String createtm_detail,int attri,String attri_detail,int icon){
			this.context=context;
			m_name=name;
			m_title=(String) context.getText(title);
			m_loc=(String) context.getText(loc);
			m_loc_detail=loc_detail;
			m_createtm=(String) context.getText(createtm);
			m_createtm_detail=createtm_detail;
			m_attri=(String) context.getText(attri);
			m_attri_detail=attri_detail;
			m_iconid=icon;
		}
		
		/**
		 * File variant: resolves labels the same way as the shorter constructor and adds the size,
		 * modified and accessed pairs, which sets every field createfiledlg reads.
		 */
		public Builder(Context context,int title,String name,int loc,String loc_detail,int size,String size_detail,int createtm,String createtm_detail,int modifiedtm,String modifiedtm_detail,int accessedtm,String accessedtm_detail,int attri,String attri_detail,int icon){
			this.context=context;
			m_name=name;
			m_title=(String) context.getText(title);
			m_loc=(String) context.getText(loc);
			m_loc_detail=loc_detail;
			m_size=(String)context.getText(size);
			m_size_detail=size_detail;
			m_createtm=(String) context.getText(createtm);
			m_createtm_detail=createtm_detail;
			m_modifiedtm=(String) context.getText(modifiedtm);
			m_modifiedtm_detail=modifiedtm_detail;
			m_accessedtm=(String) context.getText(accessedtm);
			m_accessedtm_detail=accessedtm_detail;
			m_attri=(String) context.getText(attri);
			m_attri_detail=attri_detail;
			m_iconid=icon;
		}
		
		public Builder setContentView(View v) {
            return this;
        }
        /**
         * Set the positive button resource and its listener
         */
        public Builder setPositiveButton(int positiveButtonText,
                OnClickListener listener) {
            // Resolves the resource text immediately; a later call to either overload replaces
            // both the text and the listener.
            this.m_positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.m_positiveButtonClickListener = listener;
            return this;
        }
        /**
         * Set the positive button text and its listener
         */
        public Builder setPositiveButton(String positiveButtonText,
                OnClickListener listener) {
            // Stores the text as given; null text makes the create methods hide the button.
            this.m_positiveButtonText = positiveButtonText;
            this.m_positiveButtonClickListener = listener;
            return this;
        }
        /**
         * Inflates the folder layout and fills title, icon, name, location, created and
         * attributes; fields set only by the file constructor are not read here.
         */
        public MCPropertiesDialog createfolderdlg(){
        	LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// Declared final so the anonymous click handler can capture it and hand it back to the
        	// listener.
        	final MCPropertiesDialog dialog=new MCPropertiesDialog(context,R.style.AppTheme_Dialog);
        	// Inflated without a parent; the dialog attaches it in the next step.
        	View layout=inflater.inflate(R.layout.mc_propertydialog_folder, null);
        	dialog.addContentView(layout, new android.view.WindowManager.LayoutParams(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT));
        	//title
        	((TextView)layout.findViewById(R.id.mc_folderproper_title)).setText(m_title);
        	//Text on positive button
        	if (m_positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.mc_folderproper_okbtn))
                        .setText(m_positiveButtonText);
                // With text but no listener, the button stays visible and clicking it does nothing
                // here.
                if (m_positiveButtonClickListener != null) {
                	layout.findViewById(R.id.mc_folderproper_okbtn)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // The click only forwards to the caller's listener;
                                            // nothing here dismisses the dialog, so the listener
                                            // must do that if it is needed.
                                            m_positiveButtonClickListener.onClick(dialog,
                                                    DialogInterface.BUTTON_POSITIVE);
                                        }
                                    });
                }
            } else {
            	// Without button text, GONE removes the button from the layout so it takes no
            	// space.
            	layout.findViewById(R.id.mc_folderproper_okbtn).setVisibility(View.GONE);
            }
          //icon
        	((ImageView)layout.findViewById(R.id.mc_folderproper_icon)).setImageResource(m_iconid);
        	//name
        	((TextView)layout.findViewById(R.id.mc_folderproper_name)).setText(m_name);
        	((TextView)layout.findViewById(R.id.mc_folderproper_loc)).setText(m_loc);
        	((TextView)layout.findViewById(R.id.mc_folderproper_loc_detail)).setText(m_loc_detail);
        	((TextView)layout.findViewById(R.id.mc_folderproper_created)).setText(m_createtm);
        	((TextView)layout.findViewById(R.id.mc_folderproper_created_detail)).setText(m_createtm_detail);
        	((TextView)layout.findViewById(R.id.mc_folderproper_attributes)).setText(m_attri);
        	((TextView)layout.findViewById(R.id.mc_folderproper_attributes_detail)).setText(m_attri_detail);
        	dialog.setContentView(layout);        	
        	return dialog;
        }
        
        /**
         * Same flow as createfolderdlg with the file layout, adding size, modified and accessed
         * rows; after the 10-argument constructor those rows receive null text.
         */
        public MCPropertiesDialog createfiledlg(){
        	LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	final MCPropertiesDialog dialog=new MCPropertiesDialog(context,R.style.AppTheme_Dialog);
        	View layout=inflater.inflate(R.layout.mc_propertydialog_file, null);
        	dialog.addContentView(layout, new android.view.WindowManager.LayoutParams(
                    android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.WRAP_CONTENT));
        	//title
        	((TextView)layout.findViewById(R.id.mc_fileproper_title)).setText(m_title);
        	//Text on positive button
        	if (m_positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.mc_fileproper_okbtn))
                        .setText(m_positiveButtonText);
                if (m_positiveButtonClickListener != null) {
                	layout.findViewById(R.id.mc_fileproper_okbtn)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            m_positiveButtonClickListener.onClick(dialog,
                                                    DialogInterface.BUTTON_POSITIVE);
                                        }
                                    });
                }
            } else {
            	layout.findViewById(R.id.mc_fileproper_okbtn).setVisibility(View.GONE);
            }
          //icon
        	((ImageView)layout.findViewById(R.id.mc_fileproper_icon)).setImageResource(m_iconid);
        	//name
        	((TextView)layout.findViewById(R.id.mc_fileproper_name)).setText(m_name);
        	((TextView)layout.findViewById(R.id.mc_fileproper_loc)).setText(m_loc);
        	((TextView)layout.findViewById(R.id.mc_fileproper_loc_detail)).setText(m_loc_detail);
        	((TextView)layout.findViewById(R.id.mc_fileproper_size)).setText(m_size);
        	((TextView)layout.findViewById(R.id.mc_fileproper_size_detail)).setText(m_size_detail);
        	((TextView)layout.findViewById(R.id.mc_fileproper_created)).setText(m_createtm);
        	((TextView)layout.findViewById(R.id.mc_fileproper_created_detail)).setText(m_createtm_detail);
        	((TextView)layout.findViewById(R.id.mc_fileproper_modified)).setText(m_modifiedtm);
        	((TextView)layout.findViewById(R.id.mc_fileproper_modified_detail)).setText(m_modifiedtm_detail);
        	((TextView)layout.findViewById(R.id.mc_fileproper_accessed)).setText(m_accessedtm);
        	((TextView)layout.findViewById(R.id.mc_fileproper_accessed_detail)).setText(m_accessedtm_detail);
        	((TextView)layout.findViewById(R.id.mc_fileproper_attributes)).setText(m_attri);
        	((TextView)layout.findViewById(R.id.mc_fileproper_attributes_detail)).setText(m_attri_detail);
        	dialog.setContentView(layout);        	
        	return dialog;
        }
	
		
	}
	
}
