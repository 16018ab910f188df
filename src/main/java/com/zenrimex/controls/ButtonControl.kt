/*
 * A touch button for an on-screen control layout that turns presses into inputs in one of three
 * ways. It either passes its down and up input lists to mergeRepeatedInputs, runs a
 * comma-separated text script of key and pad actions, or asks for confirmation first.
 * dispatchTouchEvent checks these in priority order: the confirmation dialog when needConfirm is
 * set, then the script when it is non-empty, otherwise the input lists with an optional hold latch
 * driven by a Handler and HoldPressRunnable. The label is drawn from a StaticLayout that the text
 * setter and onLayout rebuild, and an icon, when set, replaces the label and is fitted by
 * layoutIcon. saveConfig writes every setting as one XML element, and bindFragmentManager opens
 * ButtonPropertyDialog, which edits the same fields live.
 */
package com.zenrimex.controls

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.support.v4.app.FragmentManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.MotionEvent
import com.zenrimex.core.R
import com.zenrimex.input.DeviceInput
import com.zenrimex.input.GamePadInput
import com.zenrimex.input.KeyInput
import com.zenrimex.util.FileUtils
import org.xmlpull.v1.XmlSerializer
import java.io.File

open class ButtonControl : ControlView, ControlView.InputBinding {
    /**
     * Inputs used on press and release. setDownInputs, setUpInputs and the eight-argument list
     * constructor store the caller's list object itself, so later edits to that list show up here.
     */
    private var downInputList: MutableList<DeviceInput> = ArrayList()
    private var upInputList: MutableList<DeviceInput> = ArrayList()
    /**
     * Both getters return the live lists, so a caller that adds to them changes what the button
     * passes on.
     */
    final override fun getDownInputs(): MutableList<DeviceInput> = downInputList
    final override fun getUpInputs(): MutableList<DeviceInput> = upInputList
    fun setDownInputs(inputs: MutableList<DeviceInput>) { downInputList = inputs }
    fun setUpInputs(inputs: MutableList<DeviceInput>) { upInputList = inputs }

    /**
     * Binding a fragment manager also opens the property editor for this button at once, under the
     * tag "btn_editor_dlg".
     */
    override fun bindFragmentManager(fragmentManager: FragmentManager) {
        super.bindFragmentManager(fragmentManager)
        val newFragment = ButtonPropertyDialog.newInstance(this)
        newFragment.show(fragmentManager, "btn_editor_dlg")
    }

    /**
     * Hold delay in milliseconds. Only values above zero arm the hold latch in dispatchTouchEvent,
     * and -1 means off. The dialog shows hold as enabled for any value of zero or more, so 0 looks
     * enabled there but never latches.
     */
    var holdTriggerDuration = -1L

    /**
     * When non-empty, touches run this script instead of passing the input lists, unless
     * needConfirm is set.
     */
    private var script_: String? = null

    override fun getScript(): String? = script_

    override fun setScript(value: String?) {
        script_ = value
    }

    /**
     * Writes one <button> element with children in a fixed order: name, background, downIcon,
     * upIcon, shape, downInputs, upInputs, script, needConfirm, holdTriggerDuration. A null name,
     * script or icon is written as empty text.
     */
    override fun saveConfig(savePath: File, xmlSerializer: XmlSerializer) {
        with(xmlSerializer) {
            startTag("", "button")

            startTag("", "name")
            text(text ?: "")
            endTag("", "name")


            startTag("", "background")
            run {
                startTag("", "up")
                text("")
                endTag("", "up")
                startTag("", "down")
                text("")
                endTag("", "down")
            }
            endTag("", "background")


            // On every save the icon bitmap is stored through LayoutRepository under a freshly
            // generated name, and the element holds whatever saveDrawable returns.
            val downIconName = icon?.let {
                val path = FileUtils.generateUniqueName()
                LayoutRepository.instance.saveDrawable(savePath, path, it)
            } ?: ""
            startTag("", "downIcon")
            text(downIconName)
            endTag("", "downIcon")

            startTag("", "upIcon")
            text("")
            endTag("", "upIcon")


            // Position and size come from getMx, getMy, getMWidth and getMHeight and are written
            // as attributes rather than as text.
            startTag("", "shape")
            attribute("", "left", getMx().toString())
            attribute("", "top", getMy().toString())
            attribute("", "width", getMWidth().toString())
            attribute("", "height", getMHeight().toString())
            endTag("", "shape")


            // Each input serializes itself, nested in list order.
            startTag("", "downInputs")
            for (i in downInputs) {
                i.writeXml(xmlSerializer)
            }
            endTag("", "downInputs")

            startTag("", "upInputs")
            for (i in upInputs) {
                i.writeXml(xmlSerializer)
            }
            endTag("", "upInputs")

            startTag("", "script")
            text(script ?: "")
            endTag("", "script")

            startTag("", "needConfirm")
            text(if (needConfirm) "true" else "false")
            endTag("", "needConfirm")

            // Written as a plain long, so a disabled hold appears as -1.
            startTag("", "holdTriggerDuration")
            text(holdTriggerDuration.toString())
            endTag("", "holdTriggerDuration")

            endTag("", "button")
        }

    }

    /**
     * Setting the label creates the default paint (30 px, white) on first use. The layout is
     * rebuilt here only when the parent is an MRatioLayout, with a line width of getMWidth()
     * scaled by the parent's width, e.g. 0.25 × 800 = 200 px. In the constructors the parent is
     * still null, so onLayout builds the layout instead.
     */
    var text: String? = null
        set(value) {
            field = value
            if (textPaint == null) {
                textPaint = TextPaint().apply {
                    textSize = 30f
                    color = Color.WHITE
                }
            }
            val ratioLayout = parent as? MRatioLayout
            ratioLayout?.let { p ->
                val textWidth = getMWidth() * p.width
                layout = StaticLayout(
                    value,
                    textPaint ?: return,
                    textWidth.toInt(),
                    Layout.Alignment.ALIGN_CENTER,
                    1f,
                    0f,
                    false
                )
            }
            invalidate()
        }

    /**
     * Leaves both input lists empty, the text null and no paint, so nothing is drawn until text or
     * an icon is set.
     */
    constructor(context: Context) : super(context) {}

    /**
     * Starts each list with the single given input before setting the text.
     */
    constructor(
        context: Context,
        text: String?,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        downInput: DeviceInput,
        upInput: DeviceInput
    ) : super(context, x, y, width, height) {
        addInputs(downInput, upInput)
        this.text = text
    }

    /**
     * Uses the given lists directly rather than copies.
     */
    constructor(
        context: Context,
        text: String?,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        downInputs: MutableList<DeviceInput>,
        upInputs: MutableList<DeviceInput>
    ) : super(context, x, y, width, height) {
        this.downInputList = downInputs
        this.upInputList = upInputs
        this.text = text
    }

    /**
     * Fits the icon inside the middle 60% of the view, keeping its aspect ratio, then centers it.
     * Only right-left and bottom-top are used, so iconRect is in the view's own coordinates, as
     * onDraw needs. Example: a 200×100 view gives 120×60 bounds (aspect 2); a 50×50 icon (aspect
     * 1) fills the height at 60×60, so iconRect runs from 70,20 to 130,80.
     */
    private fun layoutIcon(left: Int, top: Int, right: Int, bottom: Int) {

        icon?.let { icon ->

            val w = (right - left).toFloat()
            val h = (bottom - top).toFloat()
            iconBounds.left = w * 0.2f
            iconBounds.right = w * 0.8f
            iconBounds.top = h * 0.2f
            iconBounds.bottom = h * 0.8f

            val iconAspect = icon.width.toFloat() / icon.height
            val rectAspect = iconBounds.width() / iconBounds.height()
            var newIconW: Float
            var newIconH: Float
            // An icon relatively wider than the bounds fills their width and scales its height; a
            // taller one fills the height and scales its width.
            if (iconAspect >= rectAspect) {
                newIconW = iconBounds.width()
                newIconH = icon.height.toFloat() / icon.width * newIconW
            } else {
                newIconH = iconBounds.height()
                newIconW = icon.width.toFloat() / icon.height * newIconH
            }


            iconRect.left = (right - left - newIconW) / 2
            iconRect.right = (w + newIconW) / 2
            iconRect.top = (bottom - top - newIconH) / 2
            iconRect.bottom = (h + newIconH) / 2

            Log.e("lo", iconRect.toString())
        }
    }

    /**
     * Set by setIcon and read by the property dialog for its preview; when non-null it is drawn
     * instead of the label.
     */
    internal var icon: Bitmap? = null

    /**
     * Takes priority over both the script and the input lists in dispatchTouchEvent.
     */
    var needConfirm: Boolean = false

    /**
     * Hold latch, set by holdRunnable when the button stays down past holdTriggerDuration and
     * cleared on the next press.
     */
    internal var holdFired = false
    /**
     * A single instance, so removeCallbacks can cancel the pending post on release.
     */
    private val holdRunnable = HoldPressRunnable(this)

    /**
     * Fits the icon against the current bounds right away, since onLayout may not run again after
     * the icon changes and iconRect would otherwise keep its last value.
     */
    fun setIcon(icon: Bitmap) {

        this.icon = icon

        layoutIcon(left, top, right, bottom)
        invalidate()
    }

    private fun addInputs(down: DeviceInput, up: DeviceInput) {
        downInputs.add(down)
        upInputs.add(up)
    }

    // Runs comma separated entries such as "down(kb_a)" or "sleep(100)" on a background thread
    private fun runScript(script_: String) {
        // Each call starts a new thread, so a second press before a script ends runs two scripts
        // at once; sleep pauses only that thread.
        Thread {
            // The whole script is lowercased first, and empty pieces left by a trailing comma are
            // dropped.
            val inputs = script_.toLowerCase().split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            loop@ for (input in inputs) {
                // Entries without both brackets are skipped. The value runs from the first "(" to
                // the last ")".
                val leftP = input.indexOf("(")
                val rightP = input.lastIndexOf(")")
                if (leftP != -1 && rightP != -1) {
                    val value = input.substring(leftP + 1, rightP)
                    val action =
                        input.substring(0, leftP).run {
                            // Any text before the last space ahead of the bracket is cut off, so
                            // " down(kb_a)" reads as "down".
                            val index = lastIndexOf(" ")
                            if (index != -1) {
                                substring(index + 1)
                            } else {
                                this
                            }
                        }

                    Log.e("dsa", "action:$action,value: $value")

                    // These are prefix tests, so "downx" counts as down. An action that is none of
                    // down, up, click or sleep sends nothing.
                    val isdown = action.startsWith("down", true)
                    val isup = action.startsWith("up", true)
                    val isclick = action.startsWith("click", true)
                    if (action.startsWith("sleep", true)) {

                        // A value that is not a whole number is ignored, and the script goes on
                        // without pausing.
                        value.toLongOrNull()?.let { time ->
                            Thread.sleep(time)
                        }
                    } else {
                        // gp_right is sent as a GamePadInput. Click sends its press and release
                        // back to back with no delay.
                        when (value.toLowerCase()) {
                            "gp_right" -> {
                                if (isdown or isclick)
                                    sendInput(GamePadInput(0, 65))
                                if (isup or isclick)
                                    sendInput(GamePadInput(0, 0))
                            }
                            else -> {
                                // key codes sent to the host for each script key name
                                val keyCode: Int = when (value.toLowerCase()) {
                                    "kb_a" -> 4
                                    "kb_b" -> 5
                                    "kb_c" -> 6
                                    "kb_d" -> 7
                                    "kb_e" -> 8
                                    "kb_f" -> 9
                                    "kb_g" -> 10
                                    "kb_h" -> 11
                                    "kb_i" -> 12
                                    "kb_j" -> 13
                                    "kb_k" -> 14
                                    "kb_l" -> 15
                                    "kb_m" -> 16
                                    "kb_n" -> 17
                                    "kb_o" -> 18
                                    "kb_p" -> 19
                                    "kb_q" -> 20
                                    "kb_r" -> 21
                                    "kb_s" -> 22
                                    "kb_t" -> 23
                                    "kb_u" -> 24
                                    "kb_v" -> 25
                                    "kb_w" -> 26
                                    "kb_x" -> 27
                                    "kb_y" -> 28
                                    "kb_z" -> 29
                                    "kb_lshift" -> 225
                                    "kb_rshift" -> 229
                                    "kb_lctrl" -> 224
                                    "kb_rctrl" -> 228
                                    "kb_lalt" -> 226
                                    "kb_ralt" -> 230
                                    "kb_space" -> 44
                                    "kb_0" -> 39
                                    "kb_1" -> 30
                                    "kb_2" -> 31
                                    "kb_3" -> 32
                                    "kb_4" -> 33
                                    "kb_5" -> 34
                                    "kb_6" -> 35
                                    "kb_7" -> 36
                                    "kb_8" -> 37
                                    "kb_9" -> 38
                                    "kb_[" -> 47
                                    "kb_]" -> 48
                                    "kb_\\" -> 49
                                    "kb_;" -> 51
                                    "kb_'" -> 52
                                    "kb_`" -> 53
                                    "kb_-" -> 45
                                    "kb_=" -> 46
                                    "kb_," -> 54
                                    "kb_." -> 55
                                    "kb_/" -> 56
                                    "kb_tab" -> 43
                                    "kb_enter" -> 40
                                    "kb_larrow" -> 80
                                    "kb_uarrow" -> 82
                                    "kb_rarrow" -> 79
                                    "kb_darrow" -> 81
                                    else -> continue@loop
                                }
                                // Press uses 0 and release uses 1 as the KeyInput's first
                                // argument, and click sends both in that order. For example,
                                // click(kb_a) sends KeyInput(0, 4) and then KeyInput(1, 4); names
                                // missing from the table skip to the next entry through
                                // continue@loop.
                                if ((isdown or isclick)) sendInput(KeyInput(0, keyCode))
                                if ((isup or isclick)) sendInput(KeyInput(1, keyCode))
                            }
                        }
                    }
                }
            }

        }.start()

    }

    private fun setUpImage(resId: Int) {
        icon = BitmapFactory.decodeResource(resources, resId)
    }

    /**
     * Outside edit mode every non-null touch is consumed and true is returned, even for ignored
     * events, so the base handling runs only while editing or for a null event.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (isEditing()) {
            return super.dispatchTouchEvent(event)
        }

        if (event != null) {
            var inputs: List<DeviceInput>? = null
            val action = event.actionMasked

            // Confirmation mode ignores presses and opens the dialog on release. Only the positive
            // button passes both lists to combineDownUpInputs, and isPressed is not changed in
            // this mode.
            if (needConfirm) {
                if (action == MotionEvent.ACTION_UP) {
                    val alertDialogBuilder = AlertDialog.Builder(context, R.style.AppTheme_Dialog)

                    alertDialogBuilder.setMessage(context.getText(R.string.keyevent_send_confirm).toString())
                    alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon)
                    alertDialogBuilder.setTitle(R.string.confirmation)
                    alertDialogBuilder.setPositiveButton(context.getText(
                            R.string.update_dialog_positivebutton)) { dialogInterface, i ->
                        combineDownUpInputs(downInputs,upInputs)
                    }
                    alertDialogBuilder.setNegativeButton(context.getText(
                            R.string.update_dialog_negativebutton), NoOpClickListener)

                    val alertDialog = alertDialogBuilder.create()
                    alertDialog.show()
                }
            } else if (script.isNullOrEmpty()) {
                // Plain input mode: a press takes the down list and a release or cancel takes the
                // up list.
                if (action == MotionEvent.ACTION_DOWN) {
                    inputs = downInputs

                    isPressed = true

                    ControlView.Companion.vibrate()


                    // A press held past the delay latches: holdRunnable sets holdFired, and the
                    // following release keeps isPressed true and passes no up inputs. The next
                    // press clears the latch without posting the runnable and passes the down list
                    // again, and its release then passes the up list.
                    if (holdTriggerDuration > 0) {
                        if (holdFired) {
                            holdFired = false
                            isPressed = false
                        } else {
                            handler.postDelayed(holdRunnable, holdTriggerDuration)
                        }
                    }
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    inputs = upInputs
                    if (holdTriggerDuration > 0) {
                        if (!holdFired) {
                            // Released before the delay, so the pending latch is cancelled and
                            // cannot fire after the finger is up.
                            handler.removeCallbacks(holdRunnable)
                            isPressed = false
                        }
                    } else {
                        isPressed = false
                    }
                }

                // While the hold latch is set, neither down nor up inputs are sent; events other
                // than down, up and cancel send a null list.
                if (!holdFired) {
                    mergeRepeatedInputs(inputs)
                }
                Log.e("ds", "isPressed: $isPressed")
            } else {
                // Script mode: a press vibrates and starts the script on its own thread, and a
                // release only clears isPressed.
                val script = this.script

                if (action == MotionEvent.ACTION_DOWN) {
                    Log.e("ds", "run script: $script")

                    isPressed = true
                    this.script?.let {
                        ControlView.Companion.vibrate()
                        runScript(it)
                    }
                }

                if (action == MotionEvent.ACTION_UP) {
                    isPressed = false
                }
            }
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    private val iconBounds = RectF()
    private val iconRect = RectF()

    /**
     * Clears the will-not-draw flag so the framework calls onDraw for this control.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setWillNotDraw(false)
    }

    private val textBounds = Rect()

    /**
     * The icon, when set, is drawn alone. Otherwise the label is drawn only if the text, paint and
     * layout all exist, so no label appears until a layout has been built.
     */
    override fun onDraw(canvas: Canvas) {
        canvas ?: return
        if (icon != null) {

            Log.e("draw", "$text , $iconRect")
            // A null source rect draws the whole bitmap scaled into iconRect.
            canvas.drawBitmap(icon!!, null, iconRect, null)

        } else {
            text ?: return
            textPaint ?: return

            // The height of the whole text measured as one line stands for the line height when
            // centering vertically. For example, a 100 px view with 20 px bounds and 2 lines is
            // shifted down (100 − 40) / 2 = 30 px in integer math; horizontal centering comes from
            // ALIGN_CENTER.
            textPaint!!.getTextBounds(text!!, 0, text!!.length, textBounds)
            if (layout != null) {

                // save and restore keep the translation from affecting super.onDraw.
                canvas.save()
                canvas.translate(0f,
                        ((height - textBounds.height() * layout!!.lineCount) / 2).toFloat())

                layout!!.draw(canvas)
                canvas.restore()
            }

        }

        super.onDraw(canvas)
    }

    private var layout: StaticLayout? = null
    private var textPaint: TextPaint? = null
    /**
     * Created on the thread that builds the view, so holdRunnable runs on that thread's looper.
     */
    private val handler = Handler()
    /**
     * The icon is re-fitted on every layout pass, but the text layout is rebuilt only when the
     * bounds changed. It uses the view's full width, not the parent-scaled width that the text
     * setter uses.
     */
    override fun onLayout(changed: Boolean, left_: Int, top_: Int, right_: Int, bottom_: Int) {

        Log.e("onLayout", iconRect.toString())
        layoutIcon(left_, top_, right_, bottom_)

        if (changed) {
            text?.let {
                textPaint?.let {
                    val w = right_ - left_
                    layout =
                            StaticLayout(text, textPaint, w, Layout.Alignment.ALIGN_CENTER, 1f, 0f,
                                    false)
                }
            }

        }
    }

}
