/*
 * Property editor for a ButtonControl that changes it in place: each listener writes straight into
 * the control, so edits apply with no separate save step. onCreateView inflates the layout and
 * binds the size and axis sliders. onViewCreated fills each field from the control, attaches the
 * listeners, then syncs the sliders. An icon is chosen through an image picker started with
 * request code 2; onActivityResult loads the result with ImageLoadTask and hands the bitmap to
 * both the preview and the control.
 */
package com.zenrimex.controls

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import com.zenrimex.core.R
import com.zenrimex.layout.LayoutBuilder
import com.zenrimex.util.FileUtils

class ButtonPropertyDialog : ControlView.ControlEditorDialog() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.button_property, container, false)

        bindSizeSliders(view)
        bindAxisSliders(view)

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for request code 2, the picker started from the icon view, is
        // handled, and a path that cannot be resolved is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {

            val selectedimage = data?.data
            val path = FileUtils.getFilePath(activity as Activity?, selectedimage)
            path?.let {
                LayoutBuilder.ImageLoadTask().execute(it, object : LayoutBuilder.ImageLoadTask.BitmapCallback {
                    override fun onBitmapLoaded(bitmap: Bitmap) {
                        // The dialog's view may be gone by the time the bitmap arrives, in which
                        // case the preview update is skipped. setIcon re-fits and redraws the
                        // control.
                        view?.findViewById<ImageView>(R.id.icon)?.setImageBitmap(bitmap)
                        (control as? ButtonControl)?.setIcon(bitmap)
                    }
                })
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (control as? ButtonControl)?.let { control ->

            view.findViewById<EditText>(R.id.name)!!.run {
                setText(control.text)
                addTextChangedListener(NameTextWatcher(control))
            }

            val icon = view.findViewById<ImageView>(R.id.icon)!!
            icon.setOnClickListener {
                val photoPickerIntent = Intent()
                photoPickerIntent.type = "image/*"
                photoPickerIntent.action = Intent.ACTION_GET_CONTENT
                startActivityForResult(photoPickerIntent, 2)
            }

            control.icon?.let {
                icon.setImageBitmap(it)
            }
            view.run {
                // Remove detaches the control only from an MRatioLayout parent; the dialog closes
                // either way.
                val removeView = findViewById<View>(R.id.remove)
                removeView?.setOnClickListener {
                    val parent = control.parent as? MRatioLayout

                    parent?.removeView(control)
                    dismiss()
                }
            }

            bindControl(view, control)

            val needConfirmCheckbox = view.findViewById<CheckBox>(R.id.needConfirm)!!
            needConfirmCheckbox.isChecked = control.needConfirm
            needConfirmCheckbox.setOnClickListener(NeedConfirmClickListener(control,
                    needConfirmCheckbox)
            )

            // The field stays empty when hold is off (-1), and it is filled before its watcher is
            // attached.
            val durationEdit = view.findViewById<EditText>(R.id.holdDuration)!!
            if (control.holdTriggerDuration >= 0) {
                durationEdit.setText(control.holdTriggerDuration.toString())
            }

            durationEdit.addTextChangedListener(HoldDurationTextWatcher(control))

            val holdCheckBox = view.findViewById<CheckBox>(R.id.enableHold)!!
            holdCheckBox.isChecked = control.holdTriggerDuration >= 0
            holdCheckBox.setOnClickListener(EnableHoldClickListener(view, durationEdit,
                holdCheckBox, control
            ))

            syncSizeSliders(view)
            syncAxisSliders(view)
        }
    }

    companion object {
        /**
         * The control is set on the fragment directly, and the arguments bundle stays empty.
         */
        fun newInstance(mControl: ControlView): ButtonPropertyDialog {
            val args = Bundle()

            val fragment = ButtonPropertyDialog()
            fragment.arguments = args
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog)
            fragment.control = mControl
            return fragment
        }
    }
}
