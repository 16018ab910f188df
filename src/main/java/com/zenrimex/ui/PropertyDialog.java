/*
 * Builds a property dialog for a file or folder from label resources and detail strings supplied
 * by the caller. A Builder is created with one of two constructors, can be given an OK button
 * through setOkButton, and is then turned into a dialog by createFileDialog or createFolderDialog.
 * Each create method inflates its own layout and fills the views from the stored strings. The OK
 * button is hidden unless setOkButton was called, and its click only forwards to the given
 * listener.
 */
package com.zenrimex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrimex.core.R;

public class PropertyDialog extends Dialog {
    /**
     * Package-private, so code outside the package gets dialogs only through the Builder.
     */
    PropertyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Holds the resolved label text and the detail strings until a create method copies them into
     * views. Because the create methods only read these fields, one Builder can produce several
     * dialogs.
     */
    public static class Builder {
        private Context context;
        private String title;
        private String name;
        private int iconRes;
        private String location, locationDetail;
        private String size, sizeDetail;
        private String created, createdDetail;
        /**
         * Each label comes from a resource id resolved in the constructor, and the matching Detail
         * field holds the caller's value shown beside it.
         */
        private String modified, modifiedDetail;

        private String accessed, accessedDetail;
        private String attributes, attributesDetail;
        private String okButtonText;
        private OnClickListener okListener;

        /**
         * The full form, for files, resolves every label id with context.getText and casts the
         * result to String, so each id must name a text resource.
         */
        public Builder(Context context, int titleId, String name, int locationId, String locationDetail, int sizeId, String sizeDetail, int createdId, String createdDetail, int modifiedId, String modifiedDetail, int accessedId, String accessedDetail, int attributesId, String attributesDetail, int iconRes) {
            this.context = context;
            this.name = name;
            title = (String) context.getText(titleId);
            location = (String) context.getText(locationId);
            this.locationDetail = locationDetail;
            size = (String) context.getText(sizeId);
            this.sizeDetail = sizeDetail;
            created = (String) context.getText(createdId);
            this.createdDetail = createdDetail;
            modified = (String) context.getText(modifiedId);
            this.modifiedDetail = modifiedDetail;
            accessed = (String) context.getText(accessedId);
            this.accessedDetail = accessedDetail;
            attributes = (String) context.getText(attributesId);
            this.attributesDetail = attributesDetail;
            this.iconRes = iconRes;
        }

        /**
         * The short form leaves the size, modified and accessed labels and details null, so it
         * pairs with createFolderDialog, which reads none of those fields.
         */
        public Builder(Context context, int titleId, String name, int locationId, String locationDetail, int createdId, String createdDetail, int attributesId, String attributesDetail, int iconRes) {
            this.context = context;
            this.name = name;
            title = (String) context.getText(titleId);
            location = (String) context.getText(locationId);
            this.locationDetail = locationDetail;
            created = (String) context.getText(createdId);
            this.createdDetail = createdDetail;
            attributes = (String) context.getText(attributesId);
            this.attributesDetail = attributesDetail;
            this.iconRes = iconRes;
        }

        /**
         * Calling this is what makes the OK button visible. A null listener keeps the button
         * shown, but no click handler is attached to it. Returns this for chaining.
         */
        public Builder setOkButton(int okButtomTextRes, OnClickListener okClickListener) {
            this.okButtonText = (String) context.getText(okButtomTextRes);
            this.okListener = okClickListener;
            return this;
        }

        public PropertyDialog createFolderDialog() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Returns null instead of a dialog when the context provides no layout inflater
            // service.
            if (inflater == null) return null;
            // Each call builds a new dialog with the AppTheme_Dialog style, and the click handler
            // below captures this instance.
            final PropertyDialog dialog = new PropertyDialog(context, R.style.AppTheme_Dialog);
            View layout = inflater.inflate(R.layout.mc_propertydialog_folder, null);

            dialog.addContentView(layout, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

            ((TextView) layout.findViewById(R.id.mc_folderproper_title)).setText(title);
            // The button text controls visibility: without setOkButton the button is set to GONE.
            if (okButtonText != null) {
                ((Button) layout.findViewById(R.id.mc_folderproper_okbtn))
                        .setText(okButtonText);
                if (okListener != null) {
                    layout.findViewById(
                            R.id.mc_folderproper_okbtn)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Forwards the click with the dialog and
                                            // BUTTON_POSITIVE. Nothing here dismisses the dialog,
                                            // so the listener must do so if needed.
                                            okListener.onClick(dialog,
                                                    DialogInterface.BUTTON_POSITIVE);
                                        }
                                    });
                }
            } else {
                layout.findViewById(R.id.mc_folderproper_okbtn).setVisibility(
                        View.GONE);
            }
            ((ImageView) layout.findViewById(R.id.mc_folderproper_icon)).setImageResource(iconRes);
            ((TextView) layout.findViewById(R.id.mc_folderproper_name)).setText(name);
            ((TextView) layout.findViewById(R.id.mc_folderproper_loc)).setText(location);
            ((TextView) layout.findViewById(R.id.mc_folderproper_loc_detail)).setText(locationDetail);
            ((TextView) layout.findViewById(R.id.mc_folderproper_created)).setText(created);
            ((TextView) layout.findViewById(R.id.mc_folderproper_created_detail)).setText(createdDetail);
            ((TextView) layout.findViewById(R.id.mc_folderproper_attributes)).setText(attributes);
            ((TextView) layout.findViewById(R.id.mc_folderproper_attributes_detail)).setText(attributesDetail);
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * Same steps as createFolderDialog but with the file layout, which also fills the size,
         * modified and accessed rows and so needs the full constructor's values.
         */
        public PropertyDialog createFileDialog() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) return null;
            final PropertyDialog dialog = new PropertyDialog(context, R.style.AppTheme_Dialog);
            View layout = inflater.inflate(R.layout.mc_propertydialog_file, null);

            dialog.addContentView(layout, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

            ((TextView) layout.findViewById(R.id.mc_fileproper_title)).setText(title);
            if (okButtonText != null) {
                ((Button) layout.findViewById(R.id.mc_fileproper_okbtn))
                        .setText(okButtonText);
                if (okListener != null) {
                    layout.findViewById(
                            R.id.mc_fileproper_okbtn)
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            okListener.onClick(dialog,
                                                    DialogInterface.BUTTON_POSITIVE);
                                        }
                                    });
                }
            } else {
                layout.findViewById(R.id.mc_fileproper_okbtn).setVisibility(
                        View.GONE);
            }
            ((ImageView) layout.findViewById(R.id.mc_fileproper_icon)).setImageResource(iconRes);
            ((TextView) layout.findViewById(R.id.mc_fileproper_name)).setText(name);
            ((TextView) layout.findViewById(R.id.mc_fileproper_loc)).setText(location);
            ((TextView) layout.findViewById(R.id.mc_fileproper_loc_detail)).setText(locationDetail);
            ((TextView) layout.findViewById(R.id.mc_fileproper_size)).setText(size);
            ((TextView) layout.findViewById(R.id.mc_fileproper_size_detail)).setText(sizeDetail);
            ((TextView) layout.findViewById(R.id.mc_fileproper_created)).setText(created);
            ((TextView) layout.findViewById(R.id.mc_fileproper_created_detail)).setText(createdDetail);
            ((TextView) layout.findViewById(R.id.mc_fileproper_modified)).setText(modified);
            ((TextView) layout.findViewById(R.id.mc_fileproper_modified_detail)).setText(modifiedDetail);
            ((TextView) layout.findViewById(R.id.mc_fileproper_accessed)).setText(accessed);
            ((TextView) layout.findViewById(R.id.mc_fileproper_accessed_detail)).setText(accessedDetail);
            ((TextView) layout.findViewById(R.id.mc_fileproper_attributes)).setText(attributes);
            ((TextView) layout.findViewById(R.id.mc_fileproper_attributes_detail)).setText(attributesDetail);
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
