package com.zenrimex.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.TestDevice;
import com.zenrimex.controls.ButtonControl;
import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.gamecenter.GameCenterFragment;
import com.zenrimex.input.GamePadInput;
import com.zenrimex.layout.CustomizedLayoutActivity;
import com.zenrimex.layout.LayoutBuildActivity;
import com.zenrimex.layout.LayoutListFragment;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.utilitytools.UtilityFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The main shell, its tabs and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    @Before
    public void prepare() {
        TestDevice.prepare();
    }

    private static MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Each bottom-navigation item puts its fragment into R.id.modes with its key view shown. */
    @Test
    public void tabsShowTheirFragments() {
        MainActivity activity = main();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        Object[][] tabs = {
                {R.id.action_game_center, "GameCenter", GameCenterFragment.class, R.id.list},
                {R.id.action_layouts, "layout_fragment", LayoutListFragment.class, R.id.layouts},
                {R.id.action_tools, "utility_fragment", UtilityFragment.class, R.id.utilities},
                {R.id.action_more, "more_fragment", MoreFragment.class, R.id.list_item},
                {R.id.action_touch_pad, "touch_pad_fragment", TouchPadFragment.class, R.id.touch_pad},
        };
        for (Object[] tab : tabs) {
            navigation.setSelectedItemId((Integer) tab[0]);
            shadowOf(getMainLooper()).idle();
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.modes);
            assertTrue(tab[1].toString(), ((Class<?>) tab[2]).isInstance(fragment));
            assertEquals(tab[1], fragment.getTag());
            View key = fragment.getView().findViewById((Integer) tab[3]);
            assertNotNull(tab[1].toString(), key);
            assertTrue(tab[1].toString(), key.isShown());
        }
        // The selected tab takes the theme's primary colour, which shows on the white bar.
        ArrayList<View> labels = new ArrayList<>();
        navigation.findViewsWithText(labels, activity.getString(R.string.touchpad), View.FIND_VIEWS_WITH_TEXT);
        int shown = 0;
        for (View label : labels) {
            if (!label.isShown()) continue;
            assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), ((TextView) label).getCurrentTextColor());
            shown++;
        }
        assertEquals(1, shown);
        // The touch pad tab hosts the widget strip in its container and the widget list in the toolbar.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("tp_tb_frg"));
    }

    /** The "more" button of the touch pad's toolbar opens the bottom sheet; its grid names the saved widgets. */
    @Test
    public void touchPadMoreSheetOpens() throws Exception {
        LayoutRepository.instance.saveLayout(RuntimeEnvironment.getApplication(), true, Collections.<ControlView>emptyList(),
                "portrait", "Volume", null, "me", "", "", 1f, 1f, "false", "false");
        MainActivity activity = main();
        activity.findViewById(R.id.more).performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("layout_more_fragment");
        assertTrue(sheet instanceof TouchPadMoreFragment);
        assertTrue(sheet.getDialog().isShowing());
        assertTrue(sheet.getDialog().findViewById(R.id.sensitive_seek_bar).isShown());
        RecyclerView widgets = sheet.getDialog().findViewById(R.id.widgets);
        PcFixture.waitUntil("the saved widget's name in the grid", () -> {
            for (int i = 0; i < widgets.getChildCount(); i++)
                if ("Volume".equals(((TextView) widgets.getChildAt(i).findViewById(R.id.name)).getText().toString())) return true;
            return false;
        });

        // "Add widget" closes the sheet and opens the widget editor over the pad and in the toolbar.
        sheet.getDialog().findViewById(R.id.add_widget).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("layout_more_fragment"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("widget_editor_fragment").isVisible());
        assertTrue(activity.findViewById(R.id.add_button).isShown());
    }

    /**
     * The FAB is hidden over the touch pad and shows on the layouts tab; it opens the add menu, whose
     * landscape button starts the layout builder in landscape.
     */
    @Test
    public void fabMenuAddsLandscapeLayout() throws Exception {
        MainActivity activity = main();
        View fab = activity.findViewById(R.id.fab);
        assertFalse(fab.isShown());
        activity.selectNavigationItem(R.id.action_layouts);
        // the button shows once the layouts have loaded, off the main thread
        PcFixture.waitUntil("the add button", fab::isShown);
        fab.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        View landscape = activity.findViewById(R.id.fab_add_landscape);
        assertTrue(landscape.isShown());
        assertTrue(activity.findViewById(R.id.fab_add_from_external).isShown());
        landscape.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LayoutBuildActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("landscape", started.getStringExtra("orientation"));
    }

    /**
     * A layout picked from storage as a content address that has no file path opens in the
     * layout screen, which installs it under its own name.
     */
    @Test
    public void layoutFromStorageOpensUnderItsOwnName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ButtonControl button = new ButtonControl(app, "A", 0.1f, 0.1f, 0.2f, 0.2f,
                new GamePadInput(1, 0, 8), new GamePadInput(1, 1, 8));
        LayoutRepository.instance.saveLayout(app, false, Collections.singletonList(button), "landscape", "Racing",
                null, "me", "one button", "me@example.com", 1f, 1f, "true", "false");
        File installed = new File(LayoutRepository.instance.getLayoutsPath(), "Racing.mlo");
        File picked = new File(app.getFilesDir(), "Racing.mlo");
        assertTrue(installed.renameTo(picked));
        MainActivity activity = main();
        activity.selectNavigationItem(R.id.action_layouts);
        activity.findViewById(R.id.fab).performClick();
        activity.findViewById(R.id.fab_add_from_external).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri content = FileProvider.getUriForFile(app, "com.zenrimex.core.fileProvider", picked);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomizedLayoutActivity.class.getName(), view.getComponent().getClassName());
        Robolectric.buildActivity(CustomizedLayoutActivity.class, view).setup();
        shadowOf(getMainLooper()).idle();
        assertTrue(installed.exists());
    }

    /** Volume keys become broadcasts that MainActivity's receiver turns into the dashboard dialog. */
    @Test
    public void volumeKeyShowsMediaDashboard() {
        MainActivity activity = main();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(getMainLooper()).idle();
        MediaDashboardReceiver receiver = null;
        for (BroadcastReceiver r : shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.zenrimex.volume.up"))) {
            receiver = (MediaDashboardReceiver) r;
        }
        assertNotNull(receiver);
        assertTrue(receiver.getDashboardDialog().isShowing());
        // Without a touch the volume dashboard closes itself after three seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(receiver.getDashboardDialog());
    }

    @Test
    public void aboutAndSettingsOpen() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(about.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof AboutFragment);
        assertTrue(about.findViewById(R.id.list_item).isShown());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.content_settings);
        assertNotNull(prefs.findPreference("stealth_mode"));
        assertTrue(prefs.getListView().isShown());
    }

    /** About's website, help and follow links and More's presentation remote website open as web pages. */
    @Test
    public void linksOpenWebPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView links = about.findViewById(R.id.list_item);
        List<String> opened = new ArrayList<>();
        for (int position = 3; position <= 5; position++) {
            links.scrollToPosition(position);
            shadowOf(getMainLooper()).idle();
            links.findViewHolderForAdapterPosition(position).itemView.performClick();
            opened.add(web(shadowOf(about).getNextStartedActivity()));
        }
        MainActivity activity = main();
        activity.selectNavigationItem(R.id.action_more);
        shadowOf(getMainLooper()).idle();
        RecyclerView more = activity.findViewById(R.id.list_item);
        more.scrollToPosition(2);
        shadowOf(getMainLooper()).idle();
        more.findViewHolderForAdapterPosition(2).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        opened.add(web(shadowOf(activity).getNextStartedActivity()));
        assertEquals(4, new HashSet<>(opened).size());
    }

    /** The address of a VIEW intent, checked to be a web page. */
    private static String web(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https", intent.getData().getScheme());
        assertNotNull(intent.getData().getHost());
        return intent.getDataString();
    }

    /**
     * MainActivity binds ConnectionMaintainService; a Wi-Fi result from the connection page starts it in
     * the foreground with the ongoing notification; destroying it releases the link.
     */
    @Test
    public void connectionServiceBindsStartsAndStops() {
        ServiceController<ConnectionMaintainService> controller = Robolectric.buildService(ConnectionMaintainService.class);
        ConnectionMaintainService service = controller.create().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionMaintainService.class), service.onBind(null));
        MainActivity activity = main();
        shadowOf(app).clearStartedServices();
        assertEquals(service, ConnectionStatusActivity.getMaintainService(activity));
        UdpConnection udp = ConnectionStatusActivity.getWifiConnection();
        assertNotNull(udp);

        activity.findViewById(R.id.no_connection_connect).performClick();
        shadowOf(activity).receiveResult(new Intent(activity, ConnectionPage.class), Activity.RESULT_OK,
                new Intent().putExtra("isWifi", true));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ConnectionMaintainService.class.getName(), started.getComponent().getClassName());
        controller.withIntent(started).startCommand(0, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(1986, shadowOf(service).getLastForegroundNotificationId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(udp, ConnectionMaintainService.Companion.getCurrentConnection());

        controller.destroy();
        assertNull(ConnectionMaintainService.Companion.getUdpNetwork());
    }
}
