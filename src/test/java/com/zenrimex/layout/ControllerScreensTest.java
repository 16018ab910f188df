package com.zenrimex.layout;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrimex.TestDevice;
import com.zenrimex.controls.ButtonControl;
import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.core.R;
import com.zenrimex.input.GamePadInput;
import com.zenrimex.input.KeyInput;
import com.zenrimex.ui.ViewPagerEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The controller screens of jobs C6 and C9 to C13, built through the program's own code. */
@RunWith(RobolectricTestRunner.class)
public class ControllerScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestDevice.prepare();
    }

    /** Touches a key where it is on screen, as the keyboard's own hit testing expects. */
    public static void tap(Activity activity, int id) {
        View key = activity.findViewById(id);
        int[] at = new int[2];
        key.getLocationInWindow(at);
        float x = at[0] + key.getWidth() / 2f, y = at[1] + key.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(getMainLooper()).idle();
    }

    private static KeyInput returnedKey(Activity keyboard, String name) {
        Intent data = shadowOf(keyboard).getResultIntent();
        return (KeyInput) data.getBundleExtra("inputs").getSerializable(name);
    }

    @Test
    public void typewriterKeyboardStaysOpenWhileKeysAreTyped() {
        TypewriterKeyboard keyboard = Robolectric.buildActivity(TypewriterKeyboard.class).setup().visible().get();
        tap(keyboard, R.id.a);
        tap(keyboard, R.id.enter);
        assertFalse(keyboard.isFinishing());
    }

    @Test
    public void numericKeypadInResultModeHandsBackItsKey() {
        Intent intent = new Intent(app, NumericKeypad.class).putExtra("forResult", true);
        NumericKeypad keypad = Robolectric.buildActivity(NumericKeypad.class, intent).setup().visible().get();
        tap(keypad, R.id.numlock);
        assertTrue(keypad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());
        assertEquals(0x53, returnedKey(keypad, "downInput").getValue());
        assertEquals(1, returnedKey(keypad, "upInput").getAction());
    }

    @Test
    public void functionKeysInResultModeHandBackTheirKey() {
        Intent intent = new Intent(app, FunctionKeys.class).putExtra("forResult", true);
        FunctionKeys keys = Robolectric.buildActivity(FunctionKeys.class, intent).setup().visible().get();
        tap(keys, R.id.printscreen);
        assertTrue(keys.isFinishing());
        assertEquals(70, returnedKey(keys, "downInput").getValue());
        assertEquals(70, returnedKey(keys, "upInput").getValue());
    }

    @Test
    public void shooterModeShowsItsSurface() {
        ShooterMode shooter = Robolectric.buildActivity(ShooterMode.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ViewGroup surface = shooter.findViewById(R.id.surfaceview);
        assertTrue(surface.getChildAt(0) instanceof ShooterMode.ShooterView);
        assertFalse(shooter.isFinishing());
    }

    @Test
    public void gtaSwitchesBetweenItsThreePagesAndShowsCheatCodes() {
        GTAActivity gta = Robolectric.buildActivity(GTAActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ViewPagerEx pager = gta.findViewById(R.id.layout_pager);
        int[] buttons = {R.id.walkMode, R.id.carMode, R.id.flyMode};
        Class<?>[] pages = {OnFootControlFragment.class, CarControlFragment.class, FlyControlsFragment.class};
        for (int i = 2; i >= 0; i--) {
            gta.findViewById(buttons[i]).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            assertFalse(gta.findViewById(buttons[i]).isEnabled());
            assertTrue(pages[i].isInstance(((GTAActivity.GtaPagerAdapter) pager.getAdapter()).currentFragment));
        }
        gta.findViewById(R.id.cheat).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog cheats = ShadowDialog.getLatestDialog();
        assertTrue(cheats instanceof CheatCodeDialog && cheats.isShowing());
        assertTrue(((ListView) cheats.findViewById(R.id.code_list)).getAdapter().getCount() > 0);
        cheats.dismiss();
        shadowOf(getMainLooper()).idle();
    }

    /** Saves a one-button layout the way the editor does, through LayoutRepository.saveLayout. */
    private File savedLayout(String name) throws Exception {
        ButtonControl button = new ButtonControl(app, "A", 0.1f, 0.1f, 0.2f, 0.2f,
                new GamePadInput(1, 0, 8), new GamePadInput(1, 1, 8));
        LayoutRepository.instance.saveLayout(app, false, Collections.singletonList(button), "landscape", name,
                null, "me", "one button", "me@example.com", 1f, 1f, "true", "false");
        for (LayoutFileInfo info : LayoutRepository.instance.loadSavedLayouts(app, false)) {
            if (info.getFile().getName().startsWith(name)) {
                return info.getFile();
            }
        }
        throw new AssertionError("not saved: " + name);
    }

    private static List<ControlView> controls(Activity activity) {
        ViewGroup layout = activity.findViewById(R.id.controls);
        List<ControlView> out = new java.util.ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ControlView) {
                out.add((ControlView) layout.getChildAt(i));
            }
        }
        return out;
    }

    @Test
    public void customizedLayoutShowsTheControlsOfASavedLayout() throws Exception {
        File file = savedLayout("Pad");
        Intent intent = new Intent(app, CustomizedLayoutActivity.class)
                .putExtra("layoutPath", file.getAbsolutePath()).putExtra("orientation", "landscape");
        CustomizedLayoutActivity screen = Robolectric.buildActivity(CustomizedLayoutActivity.class, intent).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        List<ControlView> shown = controls(screen);
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof ButtonControl);
    }

    @Test
    public void customizedLayoutInstallsAnOpenedFileAndRefusesOthers() throws Exception {
        File outside = new File(app.getCacheDir(), "shared.mlo");
        Files.copy(savedLayout("Shared").toPath(), outside.toPath());
        int before = LayoutRepository.instance.loadSavedLayouts(app, false).size();
        Intent view = new Intent(app, CustomizedLayoutActivity.class).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(outside));
        CustomizedLayoutActivity screen = Robolectric.buildActivity(CustomizedLayoutActivity.class, view).setup().get();
        shadowOf(getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals(1, controls(screen).size());
        assertEquals(before + 1, LayoutRepository.instance.loadSavedLayouts(app, false).size());

        File text = new File(app.getCacheDir(), "notes.txt");
        new FileOutputStream(text).close();
        view.setData(Uri.fromFile(text));
        // finish() in onCreate skips the rest of the lifecycle on a device, so only create() runs here
        assertTrue(Robolectric.buildActivity(CustomizedLayoutActivity.class, view).create().get().isFinishing());
    }

    @Test
    public void layoutEditorAddsAButtonAndSavesTheLayout() {
        Intent intent = new Intent(app, LayoutBuildActivity.class).putExtra("orientation", "portrait");
        LayoutBuildActivity editor = Robolectric.buildActivity(LayoutBuildActivity.class, intent).setup().visible().get();
        openOption(editor, R.id.add_button);
        assertEquals(1, controls(editor).size());
        openOption(editor, R.id.save);
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.name)).setText("Built");
        save.findViewById(R.id.ok).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(save.isShowing());
        boolean found = false;
        for (LayoutFileInfo info : LayoutRepository.instance.loadSavedLayouts(app, false)) {
            found |= info.getFile().getName().equals("Built.mlo") && "portrait".equals(info.getCategory());
        }
        assertTrue(found);
    }

    private static void openOption(LayoutBuildActivity editor, int option) {
        editor.findViewById(R.id.setup).performClick();
        shadowOf(getMainLooper()).idle();
        LayoutBuildActivity.OptionsDialogFragment options = (LayoutBuildActivity.OptionsDialogFragment)
                editor.getSupportFragmentManager().findFragmentByTag("gp_btn_input_getter_dlg");
        options.getDialog().findViewById(option).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void layoutEditorOpensAnExistingLayout() throws Exception {
        File file = savedLayout("Edit");
        Bundle extras = new Bundle();
        extras.putParcelable("layoutInfo", LayoutRepository.instance.readLayoutInfo(app, file, new FileInputStream(file)));
        Intent edit = new Intent(app, LayoutBuildActivity.class).putExtras(extras);
        LayoutBuildActivity editor = Robolectric.buildActivity(LayoutBuildActivity.class, edit).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        assertFalse(editor.isFinishing());
        assertEquals(1, controls(editor).size());
    }

    @Test
    public void layoutPropertyDialogSharesAndDeletesTheFile() throws Exception {
        File file = savedLayout("Props");
        LayoutFileInfo info = LayoutRepository.instance.readLayoutInfo(app, file, new FileInputStream(file));
        FragmentActivity host = Robolectric.buildActivity(LayoutBuildActivity.class).setup().get();
        LayoutPropertyDialog.FACTORY.create(info).show(host.getSupportFragmentManager(), "layout_property_dlg");
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.share).performClick();
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(host).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        LayoutPropertyDialog.FACTORY.create(info).show(host.getSupportFragmentManager(), "layout_property_dlg");
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
    }

    @Test
    public void cameraDialogOpensWithItsControls() {
        FragmentActivity host = Robolectric.buildActivity(TypewriterKeyboard.class).setup().get();
        CameraDialog camera = new CameraDialog(host, R.style.AppTheme_Dialog, false);
        camera.show();
        shadowOf(getMainLooper()).idle();
        assertTrue(camera.isShowing());
        assertNotNull(camera.findViewById(R.id.camera_spinner));
        camera.findViewById(R.id.preset_0).performClick();
    }
}
