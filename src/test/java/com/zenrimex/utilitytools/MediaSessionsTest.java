package com.zenrimex.utilitytools;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.TestDevice;
import com.zenrimex.core.R;
import com.zenrimex.util.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The sessions on UDP 28454 and their links, against the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        TestDevice.prepare();
        Robolectric.setupContentProvider(UtilityScreensTest.Gallery.class, MediaStore.AUTHORITY);
    }

    /** A file of the gallery's camera folder (UtilityScreensTest.Gallery), filled with bytes. */
    private static byte[] cameraFile(String name, byte[] bytes) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The photo is projected, then saved into the PC's folder. */
    @Test
    public void photoProjectedAndSavedOnPc() throws Exception {
        byte[] photo = cameraFile("photo.jpg", random(40000));
        try (PcFixture pc = new PcFixture(folder.getRoot(), null)) {
            ImageDetailActivity activity = open(ImageDetailActivity.class, new Intent().putExtra("extra_image", 0));
            ViewPager pager = activity.findViewById(R.id.pager);
            PcFixture.waitUntil("the photo session", () -> pager.getAdapter() != null);
            activity.findViewById(R.id.project).performClick();
            assertEquals("photo projected 1, rotation 0: jpg, 40000 bytes", pc.awaitLine("photo projected"));
            activity.findViewById(R.id.save).performClick();
            pc.awaitLine("photo saved");
            assertArrayEquals(photo, Files.readAllBytes(new File(folder.getRoot(), "photo.jpg").toPath()));
        }
    }

    /** A tap on a video of the gallery; the PC fetches it over FTP and the phone shows its progress. */
    @Test
    public void videoFetchedWithProgressOnPhone() throws Exception {
        // an MP4 as a phone records it: the media data first, the movie header (12.345 s) last
        byte[] header = ByteBuffer.allocate(116).putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes())
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(12345).array();
        byte[] media = random(300000);
        ByteBuffer.wrap(media).putInt(media.length).put("mdat".getBytes());
        cameraFile("clip.mp4", ByteBuffer.allocate(media.length + header.length).put(media).put(header).array());
        try (PcFixture pc = new PcFixture(folder.getRoot(), null)) {
            MultiProjectorActivity projector = open(MultiProjectorActivity.class, null);
            ((ViewPager) projector.findViewById(R.id.container)).setCurrentItem(2);
            shadowOf(getMainLooper()).idle();
            RecyclerView videos = null;
            for (Fragment page : projector.getSupportFragmentManager().getFragments())
                if (page instanceof VideoGalleryFragment) videos = page.getView().findViewById(R.id.recycler_view);
            RecyclerView grid = videos;
            PcFixture.waitUntil("the gallery's video", () -> grid.getChildCount() > 0);
            grid.getChildAt(0).performClick();
            PcFixture.waitUntil("the projector", () -> projector.isFinishing());
            Intent started = shadowOf(projector).getNextStartedService();
            ServiceController<VideoProjectorService> service = Robolectric.buildService(VideoProjectorService.class, started)
                    .create().startCommand(0, 1);
            try {
                VideoProjectActivity activity = open(VideoProjectActivity.class, shadowOf(projector).getNextStartedActivity());
                assertTrue(pc.awaitLine("video session").endsWith(":28456" + Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM) + "/Camera/clip.mp4"));
                SeekBar seekBar = activity.findViewById(R.id.seek_bar);
                PcFixture.waitUntil("the progress", () -> seekBar.getProgress() == 100);
                assertEquals(AppUtils.formatDuration(12345), ((TextView) activity.findViewById(R.id.time)).getText().toString());
                assertEquals("video fetched 300116 bytes", pc.awaitLine("video fetched"));
                activity.findViewById(R.id.pause_play).performClick();
                assertEquals("video pause", pc.awaitLine("video pause"));
            } finally {
                service.destroy();
            }
        }
    }

    /** The microphone's PCM reaches the PC, counted as the recorder read it; a read error is skipped. */
    @Test
    public void microphonePcmCountedOnPc() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CountDownLatch stopped = new CountDownLatch(1);
        AtomicInteger reads = new AtomicInteger();
        // 50 ms of 44.1 kHz 16-bit mono for each of three reads, the second after an error, then the recorder waits
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int read = reads.incrementAndGet();
                if (read == 2) return AudioRecord.ERROR_BAD_VALUE;
                if (read <= 4) return 4410;
                try {
                    stopped.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        });
        MicrophoneService service = Robolectric.buildService(MicrophoneService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MicrophoneService.class), service.onBind(null));
        try (PcFixture pc = new PcFixture(folder.getRoot(), null)) {
            View mic = open(MicrophoneActivity.class, null).findViewById(R.id.mic);
            mic.performClick();
            assertEquals("microphone prepare: 44100 Hz, buffer 22050 bytes, 1 channel(s)", pc.awaitLine("microphone prepare"));
            pc.awaitLine("microphone pcm: 13230 bytes");
            assertTrue(service.isRecording());
            mic.performClick();
            assertEquals("microphone stop: 13230 bytes received", pc.awaitLine("microphone stop"));
        } finally {
            stopped.countDown();
            ShadowAudioRecord.clearSource();
        }
    }

    /** The remote screen with a video decoder on the device; its texture becomes available. */
    private static ScreenReceiverActivity remoteScreen(Intent intent) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).build()).build());
        ScreenReceiverActivity activity = open(ScreenReceiverActivity.class, intent);
        activity.getTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The remote desktop's video datagrams (UDP 28455) each reach the decoder as they come; the feed thread ends with the screen. */
    @Test
    public void remoteDesktopFeedsEveryDatagramToTheDecoder() throws Exception {
        AtomicInteger decoded = new AtomicInteger();
        ShadowMediaCodec.addDecoder("avc.decoder", // the name that remoteScreen registers
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> decoded.incrementAndGet()));
        try (PcFixture pc = new PcFixture(folder.getRoot(), null); DatagramSocket pcVideo = new DatagramSocket()) {
            ScreenReceiverActivity activity = remoteScreen(null);
            try {
                pc.awaitLine("cursor channel");
                // the decoder hands its input buffer back on the main thread, which runs only after the last datagram
                InetAddress phone = PcFixture.ipv4("eth0").getAddress();
                for (int i = 0; i < 8; i++, Thread.sleep(40))
                    pcVideo.send(new DatagramPacket(new byte[]{0, 0, 0, 1, (byte) i}, 5, phone, 28455));
                PcFixture.waitUntil("8 datagrams decoded", () -> decoded.get() == 8);
            } finally {
                ShadowMediaCodec.clearCodecs();
                activity.getTextureView().getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
            }
            PcFixture.waitUntil("the feed thread ends", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(frame -> frame.toString().contains("DecoderInitTask.onPostExecute")));
        }
    }

    /** The remote screen's blackboard, with its paint surface created at 1000 x 800. */
    private static BlackBoardFragment board(ScreenReceiverActivity activity) {
        BlackBoardFragment board = (BlackBoardFragment) activity.getSupportFragmentManager().findFragmentByTag("sr_ab_fg")
                .getChildFragmentManager().findFragmentById(R.id.board_container);
        SurfaceView paint = board.getView().findViewById(R.id.paint_view);
        board.surfaceCreated(paint.getHolder());
        board.surfaceChanged(paint.getHolder(), PixelFormat.RGBA_8888, 1000, 800);
        return board;
    }

    /** Strokes drawn on the blackboard (tools tile 6) are printed by the PC. */
    @Test
    public void blackboardStrokesPrintedOnPc() throws Exception {
        try (PcFixture pc = new PcFixture(folder.getRoot(), null)) {
            ScreenReceiverActivity activity = remoteScreen(new Intent().putExtra("launchPaintBoard", true));
            try {
                BlackBoardFragment board = board(activity);
                SurfaceView paint = board.getView().findViewById(R.id.paint_view);
                pc.awaitLine("blackboard session");
                long now = SystemClock.uptimeMillis();
                paint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 400, 0));
                assertEquals("blackboard path 1: pen, size 0.010, colour #ffff0000, from 0.500,0.500", pc.awaitLine("blackboard path"));
                paint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 600, 200, 0));
                assertEquals("blackboard point 0.600,0.250", pc.awaitLine("blackboard point"));
                board.getView().findViewById(R.id.clear).performClick();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                pc.awaitLine("blackboard cleared");
                board.surfaceDestroyed(paint.getHolder());
                pc.awaitLine("blackboard closed");
            } finally {
                activity.getTextureView().getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
            }
        }
    }

    /** The board's surface is destroyed and created again (the user leaves and returns); strokes go to the new board session. */
    @Test
    public void blackboardStrokesReachNewSessionAfterSurfaceCreatedAgain() throws Exception {
        try (PcFixture pc = new PcFixture(folder.getRoot(), null)) {
            ScreenReceiverActivity activity = remoteScreen(new Intent().putExtra("launchPaintBoard", true));
            try {
                BlackBoardFragment board = board(activity);
                SurfaceView paint = board.getView().findViewById(R.id.paint_view);
                long now = SystemClock.uptimeMillis();
                paint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 400, 0));
                pc.awaitLine("blackboard path 1");
                board.surfaceDestroyed(paint.getHolder());
                pc.awaitLine("blackboard closed");
                // drawn at once, while the new session is still being opened
                board.surfaceCreated(paint.getHolder());
                paint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 200, 0));
                pc.awaitLine("blackboard path 1: pen, size 0.010, colour #ffff0000, from 0.250,0.250");
            } finally {
                activity.getTextureView().getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
            }
        }
    }

    /** The remote desktop's cursor channel is answered and the PC's cursor is shown. */
    @Test
    public void remoteDesktopShowsPcCursor() throws Exception {
        try (PcFixture pc = new PcFixture(folder.getRoot(), null)) {
            ScreenReceiverActivity activity = remoteScreen(null);
            try {
                pc.awaitLine("cursor channel");
                PcFixture.waitUntil("the cursor", () -> activity.getCursorView().getDrawable() != null);
                BitmapDrawable cursor = (BitmapDrawable) activity.getCursorView().getDrawable();
                assertEquals(12, cursor.getBitmap().getWidth());
                assertEquals(19, cursor.getBitmap().getHeight());
                assertFalse(activity.isFinishing());
            } finally {
                activity.getTextureView().getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
            }
        }
    }
}
