package com.zenrimex.utilitytools;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.RecordingConnection;
import com.zenrimex.TestDevice;
import com.zenrimex.core.MainActivity;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.ui.SideBar;
import com.zenrimex.ui.ViewPagerEx;
import com.zenrimex.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Each utility tool opens with its layout while no PC is connected; each service starts and stops. */
@RunWith(RobolectricTestRunner.class)
public class UtilityScreensTest {

    @Before
    public void device() {
        TestDevice.prepare();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** The phone's media store holds one photo and one video in DCIM/Camera. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean video = uri.toString().contains("/video/");
            String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/";
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                switch (projection[i]) {
                    case MediaStore.MediaColumns.DATA: row[i] = dcim + (video ? "clip.mp4" : "photo.jpg"); break;
                    case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = video ? "clip.mp4" : "photo.jpg"; break;
                    default: row[i] = 1;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    @Test
    public void screenReceiverHostsActionsAndPaintBoard() {
        Intent intent = new Intent().putExtra("launchPaintBoard", true);
        ScreenReceiverActivity activity = open(ScreenReceiverActivity.class, intent);
        TextureView screen = activity.findViewById(R.id.remote_screen);
        SurfaceTexture surface = new SurfaceTexture(0);
        screen.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
        shadowOf(getMainLooper()).idle();
        Fragment actions = activity.getSupportFragmentManager().findFragmentByTag("sr_ab_fg");
        assertTrue(actions instanceof ScreenActionsFragment);
        Fragment board = actions.getChildFragmentManager().findFragmentById(R.id.board_container);
        assertTrue(board instanceof BlackBoardFragment);
        int[] buttons = {R.id.pen_setup, R.id.eraser_setup, R.id.background};
        String[] dialogs = {"paint_setup_dlg", "eraser_setup_dlg", "bg_setup_dlg"};
        for (int i = 0; i < buttons.length; i++) {
            board.getView().findViewById(buttons[i]).performClick();
            shadowOf(getMainLooper()).idle();
            Fragment dialog = board.getFragmentManager().findFragmentByTag(dialogs[i]);
            assertNotNull(dialogs[i], dialog.getView());
            ((DialogFragment) dialog).dismiss();
        }
        // DST_IN keeps the button's pixels only as far as the board colour it is tinted with is opaque
        ImageView background = board.getView().findViewById(R.id.background);
        assertTrue("the background button shows", Color.alpha(((PorterDuffColorFilter) background.getColorFilter()).getColor()) > 0);
        screen.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface); // stops the audio it started
    }

    /** The action menu's blackboard button closes the menu and shows the board. */
    @Test
    public void actionMenuBlackboardButtonShowsTheBoard() {
        ScreenReceiverActivity activity = open(ScreenReceiverActivity.class);
        Fragment actions = activity.getSupportFragmentManager().findFragmentByTag("sr_ab_fg");
        View menu = actions.getView().findViewById(R.id.action_menu);
        actions.getView().findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        actions.getView().findViewById(R.id.black_board).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(actions.getChildFragmentManager().findFragmentById(R.id.board_container) instanceof BlackBoardFragment);
        assertEquals(View.GONE, menu.getVisibility());
    }

    /** The tools tab's headers have room above every tile of their section's first row. */
    @Test
    public void toolsTabHeadersCoverNoTile() throws Exception {
        ShortcutItem.Companion.saveShortcuts(RuntimeEnvironment.getApplication(),
                Arrays.asList(new ShortcutItem("C:\\a.txt"), new ShortcutItem("C:\\b.txt")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_tools);
        shadowOf(getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.utilities);
        PcFixture.waitUntil("the shortcuts", () -> grid.getAdapter().getItemCount() == 15);
        int room = AppUtils.dpToPx(activity, 33);
        // four columns: tools 0-11, then the two shortcuts and the add tile in one row
        for (int first : new int[]{0, 12}) {
            grid.scrollToPosition(first + 2);
            shadowOf(getMainLooper()).idle();
            for (int tile = first; tile < first + 3; tile++) {
                assertEquals("tile " + tile, room, grid.getLayoutManager().getTopDecorationHeight(grid.findViewHolderForAdapterPosition(tile).itemView));
            }
        }
        grid.scrollToPosition(4);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, grid.getLayoutManager().getTopDecorationHeight(grid.findViewHolderForAdapterPosition(4).itemView));
    }

    /**
     * The config [19,1,…] asks for the effect chosen in settings (low: quality 2); the PC's video
     * datagrams (UDP 28455) reach the decoder, and its audio (UDP 28461) the AudioTrack.
     */
    @Test
    public void remoteDesktopAsksForTheSettingsEffectAndFeedsVideoAndAudioOnTheirPorts() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("remotedesktop_effect_list_preference", "low").commit();
        List<String> decoded = new CopyOnWriteArrayList<>(), played = new CopyOnWriteArrayList<>();
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodec.addDecoder("avc.decoder", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            decoded.add(new String(b, StandardCharsets.US_ASCII));
        }));
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.add(new String(audio, StandardCharsets.US_ASCII)));
        try (PcFixture pc = new PcFixture(new File("target"), null);
             DatagramSocket pcSocket = new DatagramSocket(0, pc.pcAddress)) {
            ScreenReceiverActivity activity = open(ScreenReceiverActivity.class);
            TextureView screen = activity.findViewById(R.id.remote_screen);
            SurfaceTexture surface = new SurfaceTexture(0);
            screen.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
            assertEquals("02", pc.awaitLine("message 1301").substring("message ".length()).substring(24, 26));
            InetAddress phone = PcFixture.ipv4("eth0").getAddress();
            PcFixture.waitUntil("a frame at the decoder", () -> send(pcSocket, "frame", phone, 28455) && decoded.contains("frame"));
            PcFixture.waitUntil("audio at the AudioTrack", () -> send(pcSocket, "sound", phone, 28461) && played.contains("sound"));
            assertFalse(played.contains("frame"));
            assertFalse(decoded.contains("sound"));
            screen.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
            pc.awaitLine("message 1300");
        }
    }

    /** A one-finger drag on the remote screen moves its cursor, measured from the last event's place. */
    @Test
    public void remoteScreenDragMovesTheCursor() {
        ScreenReceiverActivity activity = open(ScreenReceiverActivity.class);
        StreamTextureView screen = activity.findViewById(R.id.remote_screen);
        long t = SystemClock.uptimeMillis();
        float x = screen.getCursorPos().x, y = screen.getCursorPos().y;
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 20, 0));
        assertEquals(x + 22, screen.getCursorPos().x, 0.01f); // sensitivity 1.1
        assertEquals(y + 11, screen.getCursorPos().y, 0.01f);
    }

    private static boolean send(DatagramSocket socket, String text, InetAddress to, int port) {
        try {
            socket.send(new DatagramPacket(text.getBytes(StandardCharsets.US_ASCII), text.length(), to, port));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return true;
    }

    @Test
    public void multiProjectorPagesScreenPhotoVideo() {
        MultiProjectorActivity activity = open(MultiProjectorActivity.class);
        ViewPager pager = activity.findViewById(R.id.container);
        Class<?>[] pages = {ScreenShareFragment.class, PhotoGridFragment.class, VideoGalleryFragment.class};
        for (int page = 0; page < pages.length; page++) {
            pager.setCurrentItem(page);
            shadowOf(getMainLooper()).idle();
            assertTrue(pages[page].getSimpleName(), hosts(activity, pages[page]));
        }
    }

    private static boolean hosts(FragmentActivity activity, Class<?> kind) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f) && f.getView() != null) return true;
        }
        return false;
    }

    @Test
    public void imageDetailOpens() {
        ImageDetailActivity activity = open(ImageDetailActivity.class, new Intent().putExtra("extra_image", 0));
        assertNotNull(activity.findViewById(R.id.pager));
    }

    /** The title is the video's name, not the session's FTP address. */
    @Test
    public void videoProjectOpensWithTheVideosName() {
        VideoProjectorService.Companion.setSessionName("ftp://admin:admin@phone:28456/DCIM/Camera/holiday.mp4");
        VideoProjectActivity activity = open(VideoProjectActivity.class);
        assertTrue(activity.findViewById(R.id.seek_bar) instanceof SeekBar);
        assertEquals("holiday.mp4", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    /** All six player buttons lie within a portrait phone's width, none squeezed below its image. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void videoProjectButtonsAllFitOnAPhone() {
        VideoProjectActivity activity = Robolectric.buildActivity(VideoProjectActivity.class).setup().visible().get();
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        for (int id : new int[] {R.id.stop, R.id.pause_play, R.id.windowed, R.id.mute, R.id.volume_down, R.id.volume_up}) {
            ImageView button = activity.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(at[0] + button.getWidth() <= screen);
            assertTrue(button.getWidth() - button.getPaddingLeft() - button.getPaddingRight()
                    >= button.getDrawable().getIntrinsicWidth());
        }
    }

    /** Turning the data cable on starts the FTP server and asks the PC (0x19) to open its address. */
    @Test
    public void dataCableStartsFtpAndSendsItsUrlToPc() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (PcFixture pc = new PcFixture(new File("target"), null)) {
            DataCable activity = open(DataCable.class);
            activity.findViewById(R.id.control).performClick();
            Intent started;
            do started = shadowOf(activity).getNextStartedService();
            while (started != null && !FTPServerService.class.getName().equals(started.getComponent().getClassName()));
            assertNotNull("FTPServerService started", started);

            String address = "ftp://admin:admin@" + PcFixture.ipv4("eth0").getAddress().getHostAddress() + ":28456";
            assertEquals(address, ((TextView) activity.findViewById(R.id.ftp_address)).getText().toString());
            String url = address + Environment.getExternalStorageDirectory().getAbsolutePath();
            assertEquals("open url \"" + url + "\"", pc.awaitLine("open url"));
        }
    }

    /** My Computer is opened only while connected (UtilityFragment); it lists the PC's drive. */
    @Test
    public void myComputerListsPcDrive() throws Exception {
        try (PcFixture pc = new PcFixture(new File("target"), null)) {
            MyComputer activity = open(MyComputer.class);
            assertTrue(activity.findViewById(R.id.sideBar) instanceof SideBar);
            GridView files = activity.findViewById(R.id.mc_filegrid);
            PcFixture.waitUntil("the drive list", () -> files.getAdapter() != null && files.getAdapter().getCount() > 0);
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void pptSelectorHostsItsFragment() {
        PPTSelectorActivity activity = open(PPTSelectorActivity.class);
        assertTrue(hosts(activity, PPTSelectorFragment.class));
    }

    /**
     * The selector asks the PC for PowerPoint (0x17) and lists its presentations (TCP 28452);
     * the viewer opens the one tapped, with its slides and notes, and a thumbnail goes to its slide.
     */
    @Test
    public void pptSelectorListsPcPresentationsAndViewerGoesToASlide() throws Exception {
        File decks = new File(RuntimeEnvironment.getApplication().getCacheDir(), "presentations");
        File deck = new File(decks, "Quarterly");
        assertTrue(deck.mkdirs() && new File(decks, "Budget").mkdir());
        for (String slide : new String[]{"1.png", "2.png"})
            Files.copy(Paths.get("src/main/res/drawable/layout.png"), deck.toPath().resolve(slide));
        Files.write(deck.toPath().resolve("1.txt"), "Welcome".getBytes(StandardCharsets.UTF_8));
        try (PcFixture pc = new PcFixture(new File("target"), null)) {
            pc.pc.setPresentations(decks);
            PPTSelectorActivity selector = open(PPTSelectorActivity.class);
            ListView list = selector.findViewById(R.id.list);
            PcFixture.waitUntil("the presentations", () -> list.getCount() == 2);
            assertEquals("Quarterly", list.getItemAtPosition(1));
            list.performItemClick(null, 1, 1);
            PPTViewer viewer = open(PPTViewer.class, shadowOf(selector).getNextStartedActivity());
            assertEquals("open presentation Quarterly (Wi-Fi): 2 slides", pc.awaitLine("open presentation"));
            TextView note = viewer.findViewById(R.id.pptv_note);
            PcFixture.waitUntil("the slides and the first notes", () -> "Welcome".equals(note.getText().toString()));
            RecyclerView thumbs = viewer.findViewById(R.id.thumb_list);
            thumbs.findViewHolderForAdapterPosition(1).itemView.performClick();
            assertEquals("go to slide 2 of 2 in Quarterly", pc.awaitLine("go to slide"));
        }
    }

    /** Without a PC the presentation does not load and the viewer closes. */
    @Test
    public void pptViewerOpensAndClosesWithoutPc() {
        PPTViewer activity = open(PPTViewer.class, new Intent().putExtra("presentation id", 0));
        assertTrue(activity.findViewById(R.id.ppt_pager) instanceof ViewPagerEx);
        assertTrue(activity.isFinishing());
    }

    /** The viewer opens the presentation on its link; pen and pointer send Ctrl+P / Ctrl+A (report 3). */
    @Test
    public void pptViewerCommandsAndKeyboardReports() throws Exception {
        RecordingConnection main = new RecordingConnection(), link = new RecordingConnection();
        ConnectionMaintainService.Companion.setCurrentConnection(main);
        pptLink().set(null, link); // the data link PPTSelectorFragment opens
        try {
            PPTViewer activity = open(PPTViewer.class, new Intent().putExtra("presentation id", 2));
            PcFixture.waitUntil("the open command", () -> !link.of(3).isEmpty());
            assertEquals(Arrays.asList("[3, 3, 2]"), link.of(3));
            PcFixture.waitUntil("the slide export to end", () -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            activity.findViewById(R.id.play).performClick();
            activity.findViewById(R.id.pen).performClick();
            activity.findViewById(R.id.pen).performClick();
            PcFixture.waitUntil("four keyboard reports", () -> main.of(3).size() == 4);
            String release = Arrays.toString(new byte[]{3, 0, 0, 0, 0, 0, 0, 0, 0});
            assertEquals(Arrays.asList(Arrays.toString(new byte[]{3, 1, 0, 19, 0, 0, 0, 0, 0}), release,
                    Arrays.toString(new byte[]{3, 1, 0, 4, 0, 0, 0, 0, 0}), release), main.of(3));
            activity.onBackPressed();
            PcFixture.waitUntil("the stop command", () -> !link.of(6).isEmpty());
            assertEquals(Arrays.asList("[5, 2, 0, 0, 0, 0]"), link.of(5));
        } finally {
            pptLink().set(null, null);
            ConnectionMaintainService.Companion.setCurrentConnection(null);
        }
    }

    private static Field pptLink() throws NoSuchFieldException {
        Field field = PPTSelectorFragment.class.getDeclaredField("connection");
        field.setAccessible(true);
        return field;
    }

    @Test
    public void taskManagerOpens() {
        assertTrue(open(TaskManagerActivity.class).findViewById(R.id.process_list) instanceof RecyclerView);
    }

    @Test
    public void microphoneHostsItsFragment() {
        MicrophoneActivity activity = open(MicrophoneActivity.class);
        assertTrue(hosts(activity, MicrophoneActivityFragment.class));
    }

    @Test
    public void cameraOpens() {
        ViewGroup content = open(CameraActivity.class).findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof CameraStreamTextureView);
    }

    /** A zoomed camera picture pans with a one-finger drag, measured from the last event's place. */
    @Test
    public void zoomedCameraPicturePansWithADrag() {
        ViewGroup content = open(CameraActivity.class).findViewById(android.R.id.content);
        CameraStreamTextureView picture = (CameraStreamTextureView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        picture.zoomEnabled = true;
        picture.matrix.setScale(2, 2, picture.getWidth() / 2f, picture.getHeight() / 2f);
        long t = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 20, 0));
        float[] values = new float[9];
        picture.matrix.getValues(values);
        assertEquals(20 - picture.getWidth() / 2f, values[Matrix.MTRANS_X], 0.01f);
        assertEquals(10 - picture.getHeight() / 2f, values[Matrix.MTRANS_Y], 0.01f);
    }

    /** FTP, video projector and microphone services start and stop without a PC; the FTP server greets while running. */
    @Test
    public void servicesStartAndStop() throws Exception {
        ServiceController<FTPServerService> ftp = Robolectric.buildService(FTPServerService.class).create().startCommand(0, 1);
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), 28456)) {
            assertTrue(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine().startsWith("220"));
        }
        ftp.destroy();
        assertFalse(FTPServerService.Companion.isRunning());
        Robolectric.buildService(VideoProjectorService.class).create().startCommand(0, 1).destroy();
        Robolectric.buildService(MicrophoneService.class).create().startCommand(0, 1).destroy();
        shadowOf(getMainLooper()).idle();
    }

    /** With its port taken, the heartbeat ends at once and reports the connection lost. */
    @Test
    public void heartBeatWithoutItsSocketReportsTheLoss() throws Exception {
        ConnectionMaintainService.Companion.replaceUdpNetwork(new UdpConnection(RuntimeEnvironment.getApplication(), 28451));
        boolean[] lost = {false};
        try (DatagramSocket taken = new DatagramSocket(28457)) {
            new HeartBeatTask(new HeartBeatTask.HeartBeatListener() {
                @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
                @Override public void onConnectionLost() { lost[0] = true; }
                @Override public boolean isStopped() { return false; }
            }).execute();
            PcFixture.waitUntil("the loss", () -> lost[0]);
        } finally {
            ConnectionMaintainService.Companion.replaceUdpNetwork(null);
        }
    }

    /** A second start leaves one FTP server, which greets; stopping the service frees its port. */
    @Test
    public void ftpSecondStartKeepsOneServer() throws Exception {
        ServiceController<FTPServerService> ftp = Robolectric.buildService(FTPServerService.class).create().startCommand(0, 1).startCommand(0, 2);
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), 28456)) {
            assertTrue(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine().startsWith("220"));
        }
        ftp.destroy();
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), 28456)) {
            fail("the FTP port still answers");
        } catch (ConnectException expected) {
        }
    }

    /**
     * The screen share button asks the PC (21), which answers ready, and starts
     * ScreenProjectorService; the service's native link reaches the PC's data port until it stops.
     */
    @Test
    public void screenShareButtonStartsTheServiceAndItsLinkToThePc() throws Exception {
        try (PcFixture pc = new PcFixture(new File("target"), null)) {
            MultiProjectorActivity activity = open(MultiProjectorActivity.class);
            activity.findViewById(R.id.control).performClick();
            assertEquals("screen share request (Wi-Fi link, H.264)", pc.awaitLine("screen share request"));
            Intent[] started = {null};
            PcFixture.waitUntil("the service started", () -> (started[0] = shadowOf(activity).getNextStartedService()) != null
                    && ScreenProjectorService.class.getName().equals(started[0].getComponent().getClassName()));
            ServiceController<ScreenProjectorService> service =
                    Robolectric.buildService(ScreenProjectorService.class, started[0]).create().startCommand(0, 1);
            pc.awaitLine("screen share link opened");
            service.destroy();
            assertEquals("screen share link closed (0 bytes)", pc.awaitLine("screen share link closed"));
        }
    }

    /** A link whose reads fail ends the screen share request with the failure notice. */
    @Test
    public void screenShareRequestEndsWhenTheLinkFails() throws Exception {
        UdpConnection udp = new UdpConnection(RuntimeEnvironment.getApplication(), 28451);
        udp.close();
        ConnectionMaintainService.Companion.replaceUdpNetwork(udp);
        try {
            MultiProjectorActivity activity = open(MultiProjectorActivity.class);
            activity.findViewById(R.id.control).performClick();
            String failed = activity.getString(R.string.main_connect_toast_failed);
            PcFixture.waitUntil("the failure notice", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            ConnectionMaintainService.Companion.replaceUdpNetwork(null);
        }
    }
}
