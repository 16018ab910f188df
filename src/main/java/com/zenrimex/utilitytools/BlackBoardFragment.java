/*
 * Runs a shared drawing board on a SurfaceView: each stroke becomes a small byte message sent to a
 * server, and a background reader takes in the messages the server sends back. Touch handlers and
 * the toolbar dialogs add messages to pendingMessages through enqueue, and SyncTask copies them
 * out and writes them on its own thread, waking on sendLock. The session follows the surface:
 * surfaceCreated runs LaunchTask, which opens a UDP connection and a data channel and then starts
 * SyncTask, and surfaceDestroyed runs StopTask, which sends a type 2 message, cancels SyncTask and
 * closes both connections. SyncTask reads the board snapshot before it starts PathReaderTask, so
 * the two never read the channel at the same time. Pen, eraser and background settings live in
 * fields of the fragment and are edited through three dialog fragments that report back through
 * listener interfaces.
 */
package com.zenrimex.utilitytools;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Built through Companion.newInstance, which puts the background color into the arguments; the
 * hosting activity's intent supplies isTeacher in onCreate.
 */
public final class BlackBoardFragment extends android.support.v4.app.Fragment implements SurfaceHolder.Callback {
    public static final BlackBoardCompanion Companion = new BlackBoardCompanion();
    /** Runs LaunchTask and StopTask one at a time, so a stop has closed the old session before the next launch. */
    private static final Executor SESSION_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * UDP connection that LaunchTask opens for each session; StopTask sets it to null before it
     * closes it, so later reads of the getter see null and not a closed connection.
     */
    private com.zenrimex.network.UdpConnection connection;
    /**
     * When set, a new stroke carries the eraser size and mode 1 or 3 in place of the pen size and
     * mode 0; the toolbar shows the active tool by giving its icon alpha 1.0 and the other 0.3.
     */
    private boolean eraserMode;
    /**
     * Surface height in pixels from surfaceChanged; y coordinates are divided by it, so the server
     * receives values relative to the surface. It stays 0 until the first surfaceChanged.
     */
    private int height;
    /**
     * Set while the surface exists and cleared in surfaceDestroyed.
     */
    private SurfaceHolder surfaceHolder;
    private BoardListener boardListener;
    private PathReaderTask pathTask;
    /**
     * Guards pendingMessages. Both enqueue and the SyncTask drain take it, so a message is never
     * added while the list is being copied and cleared.
     */
    private final Object queueLock = new Object();
    /**
     * Messages waiting to be written, in the order they were queued. SyncTask takes the whole list
     * in one copy, so every message goes out exactly once and in order.
     */
    private final ArrayList<byte[]> pendingMessages = new ArrayList<>();
    /**
     * Monitor that SyncTask waits on while the queue is empty; enqueue, StopTask and onDestroy
     * notify it to wake the loop.
     */
    private final Object sendLock = new Object();
    private HashMap cache;
    private SurfaceView paintView;
    /**
     * Turns each touch event into a message for enqueue. Coordinates are sent as fractions of the
     * surface size, so the values do not depend on this device's pixel count.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            byte[] message;
            // getActionMasked drops the pointer index bits, so ACTION_DOWN and the rest compare
            // cleanly even when several fingers are down.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // new path: type 0, brush size, color, mode (0 pen, 1 eraser, 3 eraser with background), x, y
                    message = new byte[21];
                    message[0] = 0;
                    // The brush width is sent as a fraction of the surface width. Pen size 10 on a
                    // 1000-pixel surface becomes 0.01f, and its int bits go into bytes 1 to 4.
                    // Before surfaceChanged the width is 0, and float division by 0 gives Infinity
                    // or NaN rather than an exception.
                    AppUtils.writeInt(Float.floatToIntBits((float) (BlackBoardFragment.this.getEraserMode()
                            ? BlackBoardFragment.this.getEraserSize()
                            : BlackBoardFragment.this.getPenSize()) / BlackBoardFragment.this.getWidth()), message, 1);
                    // The ARGB pen color fills bytes 5 to 8, even when the eraser is active.
                    AppUtils.writeInt(BlackBoardFragment.this.getPenColor(), message, 5);
                    String colorText = String.format("0x%x", BlackBoardFragment.this.getPenColor());
                    // Logs the color in hex next to the four color bytes 5 to 8, each printed as a
                    // signed value.
                    Log.e("black_board_fg",
                            "new color: " + colorText + ",  " + (int) message[5] + ",  " + (int) message[6] + ",  "
                            + (int) message[7] + ",  " + (int) message[8]);
                    // The mode int fills bytes 9 to 12; the background flag matters only in eraser
                    // mode.
                    AppUtils.writeInt(BlackBoardFragment.this.getEraserMode()
                            ? BlackBoardFragment.this.isEraseBackground() ? 3 : 1
                            : 0, message, 9);
                    // Position goes into bytes 13 to 20. For example, a touch at x 250, y 300 on a
                    // 1000 by 600 surface sends 0.25f and 0.5f.
                    AppUtils.writeInt(Float.floatToIntBits(x / BlackBoardFragment.this.getWidth()), message, 13);
                    AppUtils.writeInt(Float.floatToIntBits(y / BlackBoardFragment.this.getHeight()), message, 17);
                    break;
                }
                // Lifting the finger adds one last point exactly like a move does; no separate
                // end-of-path message exists, so the next ACTION_DOWN is what starts a new path.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    // add a point to the current path
                    message = new byte[9];
                    message[0] = 1;
                    AppUtils.writeInt(Float.floatToIntBits(x / BlackBoardFragment.this.getWidth()), message, 1);
                    AppUtils.writeInt(Float.floatToIntBits(y / BlackBoardFragment.this.getHeight()), message, 5);
                    break;
                // Other actions, such as ACTION_CANCEL or a second finger going down, are consumed
                // but send nothing.
                default:
                    return true;
            }
            BlackBoardFragment.this.enqueue(message);
            // Returning true for ACTION_DOWN is what makes the view deliver the MOVE and UP events
            // that follow.
            return true;
        }
    };
    private SyncTask syncTask;
    /**
     * Starting brush sizes in pixels. The setup dialogs keep later sizes in the 10 to 50 range.
     */
    private int penSize = 10;
    private int eraserSize = 20;
    private int penColor = Color.RED;
    private boolean eraseBackground;
    private int width;
    /**
     * ARGB board background, 0 when the arguments lack it. It tints the background icon and is
     * sent as a type 4 message.
     */
    private int backgroundColor;
    /**
     * Taken from the activity intent, and true when the extra is missing.
     */
    private boolean isTeacher;
    /**
     * Server stream opened by LaunchTask on port 28460. The snapshot read and PathReaderTask read
     * from it, SyncTask and StopTask write to it, and StopTask nulls it before closing it.
     */
    private com.zenrimex.network.SocketConnection dataChannel;

    public final int getBackgroundColor() {
        return this.backgroundColor;
    }

    public final void setBackgroundColor(int i) {
        this.backgroundColor = i;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_black_board, container, false);
        // Registering this fragment as the holder callback ties the network session to the surface
        // lifetime through surfaceCreated and surfaceDestroyed.
        this.paintView = (SurfaceView) layoutView.findViewById(R.id.paint_view);
        SurfaceView surfaceView2 = this.paintView;
        if (surfaceView2 != null) {
            surfaceView2.setOnTouchListener(this.touchListener);
            SurfaceHolder holder = surfaceView2.getHolder();
            if (holder != null) {
                holder.addCallback(this);
            }
        }
        ImageView imageView = (ImageView) layoutView.findViewById(R.id.pen);
        // The pen icon shows the current pen color and is tinted again by refreshPenColor after
        // the pen dialog's OK.
        imageView.setColorFilter(this.penColor);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plain pen tap: switch to the pen and set the icon alphas. Re-reading getView for
                // each icon lets the handler do nothing when the view is gone.
                BlackBoardFragment.this.setEraserMode(false);
                View root = BlackBoardFragment.this.getView();
                if (root != null) {
                    ImageView eraser = (ImageView) root.findViewById(R.id.eraser);
                    if (eraser != null) {
                        eraser.setAlpha(0.3F);
                    }
                }
                View root2 = BlackBoardFragment.this.getView();
                if (root2 != null) {
                    ImageView pen = (ImageView) root2.findViewById(R.id.pen);
                    if (pen != null) {
                        pen.setAlpha(1.0F);
                    }
                }
            }
        });
        // Same switch to the pen as the pen icon, then opens the pen dialog seeded with the
        // current color and size.
        layoutView.findViewById(R.id.pen_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlackBoardFragment.this.setEraserMode(false);
                View root = BlackBoardFragment.this.getView();
                if (root != null) {
                    ImageView eraser = (ImageView) root.findViewById(R.id.eraser);
                    if (eraser != null) {
                        eraser.setAlpha(0.3F);
                    }
                }
                View root2 = BlackBoardFragment.this.getView();
                if (root2 != null) {
                    ImageView pen = (ImageView) root2.findViewById(R.id.pen);
                    if (pen != null) {
                        pen.setAlpha(1.0F);
                    }
                }
                android.support.v4.app.FragmentManager fragmentManager = BlackBoardFragment.this.getFragmentManager();
                if (fragmentManager != null) {
                    PaintSetupDialog.Companion.newInstance(BlackBoardFragment.this.getPenColor(),
                            BlackBoardFragment.this.getPenSize(), new PaintSetupListener() {
                        @Override
                        public void onPaintSetupChanged(int color, int size) {
                            BlackBoardFragment.this.setPenColor(color);
                            BlackBoardFragment.this.setPenSize(size);
                            BlackBoardFragment.this.refreshPenColor();
                        }
                    }).show(fragmentManager, "paint_setup_dlg");
                }
            }
        });
        // Switches to the eraser first, so the eraser is active whether the dialog ends with OK or
        // cancel.
        layoutView.findViewById(R.id.eraser_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlackBoardFragment.this.setEraserMode(true);
                View root = BlackBoardFragment.this.getView();
                if (root != null) {
                    ImageView eraser = (ImageView) root.findViewById(R.id.eraser);
                    if (eraser != null) {
                        eraser.setAlpha(1.0F);
                    }
                }
                View root2 = BlackBoardFragment.this.getView();
                if (root2 != null) {
                    ImageView pen = (ImageView) root2.findViewById(R.id.pen);
                    if (pen != null) {
                        pen.setAlpha(0.3F);
                    }
                }
                android.support.v4.app.FragmentManager fragmentManager = BlackBoardFragment.this.getFragmentManager();
                if (fragmentManager != null) {
                    EraserSetupDialog.Companion.newInstance(BlackBoardFragment.this.getEraserSize(),
                            BlackBoardFragment.this.isEraseBackground(), new EraserSetupDialog.EraserSetupListener() {
                        @Override
                        public void onEraserChanged(int size, boolean eraseBackground) {
                            // Only the fields change here; the next stroke carries the new size
                            // and mode 1 or 3.
                            BlackBoardFragment.this.setEraserSize(size);
                            BlackBoardFragment.this.setEraseBackground(eraseBackground);
                        }
                    }).show(fragmentManager, "eraser_setup_dlg");
                }
            }
        });
        // Plain eraser tap: switch to the eraser and set the icon alphas without opening a dialog.
        layoutView.findViewById(R.id.eraser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BlackBoardFragment.this.setEraserMode(true);
                View root = BlackBoardFragment.this.getView();
                if (root != null) {
                    ImageView eraser = (ImageView) root.findViewById(R.id.eraser);
                    if (eraser != null) {
                        eraser.setAlpha(1.0F);
                    }
                }
                View root2 = BlackBoardFragment.this.getView();
                if (root2 != null) {
                    ImageView pen = (ImageView) root2.findViewById(R.id.pen);
                    if (pen != null) {
                        pen.setAlpha(0.3F);
                    }
                }
            }
        });
        ((ImageView) layoutView.findViewById(R.id.background)).setColorFilter(this.backgroundColor, PorterDuff.Mode.DST_IN);
        layoutView.findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v4.app.FragmentManager fragmentManager = BlackBoardFragment.this.getFragmentManager();
                if (fragmentManager != null) {
                    BackgroundSetupDialog.Companion.newInstance(BlackBoardFragment.this.getBackgroundColor(),
                            new BackgroundSetupListener() {
                        @Override
                        public void onBackgroundChanged(int color) {
                            // Stores the color, tints the icon again and queues a type 4 message,
                            // so the server gets the change at once rather than waiting for a
                            // stroke.
                            BlackBoardFragment.this.setBackgroundColor(color);
                            BlackBoardFragment.this.refreshBackground();
                            BlackBoardFragment.this.sendBackgroundColor(BlackBoardFragment.this.getBackgroundColor());
                        }
                    }).show(fragmentManager, "bg_setup_dlg");
                }
            }
        });
        ((ImageView) layoutView.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is left to the BoardListener; the fragment sends nothing itself here.
                BoardListener listener = BlackBoardFragment.this.getBoardListener();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        ((ImageView) layoutView.findViewById(R.id.clear)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing must be confirmed first. Only the OK button queues the message, and the
                // negative button just lets the dialog close.
                Context context = BlackBoardFragment.this.getContext();
                if (context != null) {
                    new android.support.v7.app.AlertDialog.Builder(context).setMessage(R.string.remove_paints_reminder)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // type 3: remove all paths
                            byte[] message = {3};
                            BlackBoardFragment.this.enqueue(message);
                        }
                    }).setNegativeButton(R.string.cancel, EmptyClickListener.INSTANCE).show();
                }
            }
        });
        return layoutView;
    }

    public final boolean isEraseBackground() {
        return this.eraseBackground;
    }

    public final void setEraseBackground(boolean z) {
        this.eraseBackground = z;
    }

    public final int getEraserSize() {
        return this.eraserSize;
    }

    public final int getPenColor() {
        return this.penColor;
    }

    public final int getPenSize() {
        return this.penSize;
    }

    public final void setPenSize(int i) {
        this.penSize = i;
    }

    public final void setEraserSize(int i) {
        this.eraserSize = i;
    }

    public final void setPenColor(int i) {
        this.penColor = i;
    }

    /**
     * Adds a message under queueLock, then wakes SyncTask. The notify happens outside queueLock,
     * so a batch that is being drained never blocks the touch thread for long. SyncTask waits only
     * while nothing is queued, so a message added while it sends goes out next.
     */
    private void enqueue(byte[] message) {
        synchronized (this.queueLock) {
            this.pendingMessages.add(message);
        }
        synchronized (this.sendLock) {
            this.sendLock.notify();
        }
    }

    /**
     * SyncTask reaches the queue and both locks through these accessors on its fragment reference.
     */
    final Object getQueueLock() {
        return this.queueLock;
    }

    final ArrayList<byte[]> getPendingMessages() {
        return this.pendingMessages;
    }

    final Object getSendLock() {
        return this.sendLock;
    }

    /**
     * Five bytes: type 4, then the ARGB int in bytes 1 to 4. Because it uses the same queue as
     * strokes, it keeps its order relative to them.
     */
    public final void sendBackgroundColor(int bg) {
        // type 4: background color
        byte[] w = new byte[5];
        w[0] = (byte) 4;
        AppUtils.writeInt(bg, w, 1);
        enqueue(w);
    }

    /**
     * Does nothing when the fragment has no view.
     */
    public final void refreshPenColor() {
        View w = getView();
        ImageView imageView = w != null ? (ImageView) w.findViewById(R.id.pen) : null;
        if (imageView != null) {
            imageView.setColorFilter(this.penColor);
        }
    }

    /**
     * Uses the same DST_IN tint as onCreateView, so the icon's alpha follows the new color.
     */
    public final void refreshBackground() {
        View w = getView();
        ImageView imageView = w != null ? (ImageView) w.findViewById(R.id.background) : null;
        if (imageView != null) {
            imageView.setColorFilter(this.backgroundColor, PorterDuff.Mode.DST_IN);
        }
    }

    public void clearCache() {
        HashMap hashMap = this.cache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.backgroundColor = bundle.getInt("backgroundColor");
        }
        android.support.v4.app.FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            this.isTeacher = fragmentActivity.getIntent().getBooleanExtra("isTeacher", true);
        }
    }

    public final void setDataChannel(com.zenrimex.network.SocketConnection socketConnection) {
        this.dataChannel = socketConnection;
    }

    public final void setBoardListener(BoardListener boardListener2) {
        this.boardListener = boardListener2;
    }

    public final void setSyncTask(SyncTask syncTask2) {
        this.syncTask = syncTask2;
    }

    public final void setPathTask(PathReaderTask pathReaderTask) {
        this.pathTask = pathReaderTask;
    }

    private int getWidth() {
        return this.width;
    }

    private int getHeight() {
        return this.height;
    }

    public final boolean getEraserMode() {
        return this.eraserMode;
    }

    public final void setEraserMode(boolean z) {
        this.eraserMode = z;
    }

    public final com.zenrimex.network.UdpConnection getConnection() {
        return this.connection;
    }

    public final void setConnection(com.zenrimex.network.UdpConnection udpConnection) {
        this.connection = udpConnection;
    }

    public final BoardListener getBoardListener() {
        return this.boardListener;
    }

    public final SyncTask getSyncTask() {
        return this.syncTask;
    }

    public final PathReaderTask getPathTask() {
        return this.pathTask;
    }

    public final com.zenrimex.network.SocketConnection getDataChannel() {
        return this.dataChannel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearCache();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder2, int format, int newWidth, int newHeight) {
        this.width = newWidth;
        this.height = newHeight;
        BoardListener l = this.boardListener;
        if (l != null) {
            l.onSizeChanged(newWidth, newHeight);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        LaunchTask launchTask = new LaunchTask(this);
        launchTask.executeOnExecutor(SESSION_EXECUTOR, new Void[0]);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceHolder = null;
        StopTask stopTask = new StopTask(this);
        stopTask.executeOnExecutor(SESSION_EXECUTOR, new Void[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SyncTask task = this.syncTask;
        if (task != null) {
            // cancel(true) also interrupts the SyncTask thread. If that thread is blocked in
            // wait(), the wait ends with InterruptedException, which is caught, and the loop then
            // sees isCancelled.
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
                // The notify wakes the SyncTask loop if it is waiting on sendLock, so it can exit.
                synchronized (this.sendLock) {
                    this.sendLock.notify();
                }
            }
            // The UDP connection is closed here only when a SyncTask was set; the data channel
            // below is closed either way.
            com.zenrimex.network.UdpConnection connection2 = this.connection;
            if (connection2 != null) {
                connection2.close();
            }
        }
        com.zenrimex.network.SocketConnection channel = this.dataChannel;
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * Keeps the data channel in sync: it reads and drops the board snapshot, starts
     * PathReaderTask, sends the starting background, and then writes queued messages until it is
     * cancelled.
     */
    public static final class SyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * A WeakReference lets the fragment be collected while the task is pending; doInBackground
         * reads it once and stops early with false if it is already gone.
         */
        private final WeakReference<BlackBoardFragment> fragmentRef;

        public SyncTask(BlackBoardFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate((Integer[]) Arrays.copyOf(values, values.length));
            BlackBoardFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                fragment.setPathTask(new PathReaderTask(fragment));
                PathReaderTask task = fragment.getPathTask();
                if (task != null) {
                    Executor cachedThreadPool = Executors.newCachedThreadPool();
                    task.executeOnExecutor(cachedThreadPool, new Void[0]);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BlackBoardFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return false;
            }
            com.zenrimex.network.SocketConnection dataChannel = fragment.getDataChannel();
            if (dataChannel == null) {
                return false;
            }
            try {
                // read and discard the paths already on the board
                int pathNum = dataChannel.readInt();
                Log.e("ds", "current path count : " + pathNum);
                // Each path is a float, two ints and a point count n, followed by n pairs of x,y
                // floats. A path with 3 points therefore takes 4 + 6 = 10 reads.
                for (int i = 0; i < pathNum; i++) {
                    dataChannel.readFloat();
                    dataChannel.readInt();
                    dataChannel.readInt();
                    int pointNum = dataChannel.readInt();
                    for (int i2 = 0; i2 < pointNum; i2++) {
                        dataChannel.readFloat();
                        dataChannel.readFloat();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            publishProgress(Integer.valueOf(0));
            // A background of 0, the default when the arguments lack one, is not sent.
            if (fragment.getBackgroundColor() != 0) {
                fragment.sendBackgroundColor(fragment.getBackgroundColor());
            }
            while (!isCancelled()) {
                List<byte[]> pendingMessages;
                // The list is copied and cleared under queueLock and written outside it, so
                // enqueue waits only for the copy and not for network writes.
                synchronized (fragment.getQueueLock()) {
                    pendingMessages = new ArrayList<>(fragment.getPendingMessages());
                    fragment.getPendingMessages().clear();
                }
                for (byte[] msg : pendingMessages) {
                    // A failed write is printed and the rest of the batch is still sent; that
                    // message is not retried.
                    try {
                        dataChannel.write(msg);
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                synchronized (fragment.getSendLock()) {
                    try {
                        // The loop waits only while the queue is empty. A notify from enqueue,
                        // StopTask or onDestroy wakes it, and the next pass drains the queue or
                        // sees the cancel.
                        if (fragment.getPendingMessages().isEmpty()) fragment.getSendLock().wait();
                    } catch (InterruptedException e3) {
                        e3.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Reads server events from the data channel one after another until a read fails or the task
     * is cancelled. Cancellation is checked only between events.
     */
    public static final class PathReaderTask extends AsyncTask<Void, Integer, Boolean> {
        private WeakReference<BlackBoardFragment> fragmentRef;

        public PathReaderTask(BlackBoardFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BlackBoardFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return false;
            }
            com.zenrimex.network.SocketConnection dataChannel = fragment.getDataChannel();
            if (dataChannel == null) {
                return false;
            }
            while (!isCancelled()) {
                try {
                    // Each event starts with a type byte that decides how many fields follow.
                    int event = dataChannel.readByte();
                    switch (event) {
                        case 0:
                            // Type 0 is read and dropped: a float, two ints and two floats, the
                            // same layout as the type 0 message this fragment sends.
                            dataChannel.readFloat();
                            dataChannel.readInt();
                            dataChannel.readInt();
                            dataChannel.readFloat();
                            dataChannel.readFloat();
                            break;
                        case 1:
                            // Unlike the outgoing type 1 message, the incoming one names its path
                            // with an int id before the point.
                            int pathId = dataChannel.readInt();
                            float x = dataChannel.readFloat();
                            float y = dataChannel.readFloat();
                            StringBuilder sb = new StringBuilder();
                            sb.append("BB_PATH_ADD_POINT: ");
                            sb.append(pathId);
                            sb.append(", ");
                            sb.append(x);
                            sb.append(", ");
                            sb.append(y);
                            sb.append(", ");
                            Log.e("ds", sb.toString());
                            break;
                        // For any other type only the type byte is consumed.
                        default:
                            break;
                    }
                } catch (IOException e) {
                    // A read error ends the task, so the channel is not read again after it fails.
                    e.printStackTrace();
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Ends the session in a fixed order: it writes the one-byte type 2 message while the channel
     * is still open, stops SyncTask, and then closes both connections.
     */
    private static final class StopTask extends AsyncTask<Void, Integer, Boolean> {
        private WeakReference<BlackBoardFragment> fragmentRef;

        public StopTask(BlackBoardFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BlackBoardFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return false;
            }
            byte[] w = new byte[1];
            w[0] = (byte) 2;
            com.zenrimex.network.SocketConnection dataChannel = fragment.getDataChannel();
            try {
                if (dataChannel != null) {
                    dataChannel.write(w);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            SyncTask syncTask = fragment.getSyncTask();
            if (syncTask != null) {
                // Cancelling alone does not end the wait() in the send loop unless the interrupt
                // reaches it; the notify also wakes the loop so it can see isCancelled.
                syncTask.cancel(true);
                synchronized (fragment.getSendLock()) {
                    fragment.getSendLock().notify();
                }
            }
            if (dataChannel != null) {
                // The field is cleared before close, so code that reads the getter afterwards sees
                // null and not a closed channel.
                fragment.setDataChannel(null);
                dataChannel.close();
            }
            com.zenrimex.network.UdpConnection connection = fragment.getConnection();
            if (connection != null) {
                fragment.setConnection(null);
                connection.close();
            }
            return null;
        }
    }

    /**
     * Sets up a session in the background. Each failed step returns false, which onPostExecute
     * turns into an error toast and finishing the activity.
     */
    private static final class LaunchTask extends AsyncTask<Void, Integer, Boolean> {
        private WeakReference<BlackBoardFragment> fragmentRef;

        public LaunchTask(BlackBoardFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            android.support.v4.app.FragmentActivity activity;
            super.onPostExecute(result);
            if (result != null) {
                boolean b = result.booleanValue();
                BlackBoardFragment fragment = this.fragmentRef.get();
                if (fragment != null) {
                    if (b) {
                        SyncTask task = new SyncTask(fragment);
                        fragment.setSyncTask(task);
                        Executor cachedThreadPool = Executors.newCachedThreadPool();
                        task.executeOnExecutor(cachedThreadPool, new Void[0]);
                    } else if ((activity = fragment.getActivity()) != null) {
                        Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
                        activity.finish();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.e("ds", "LaunchBlackboardAsyncTask doInBackground: ");
            BlackBoardFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return false;
            }
            android.support.v4.app.FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return false;
            }
            try {
                // A SocketException while opening the UDP connection fails the launch.
                fragment.setConnection(new com.zenrimex.network.UdpConnection(activity, 28454));
            } catch (SocketException e2) {
                e2.printStackTrace();
                return false;
            }
            com.zenrimex.network.UdpConnection connection = fragment.getConnection();
            if (connection != null) {
                // The new connection takes the server that the service's UDP network is connected
                // to, or null when the service has no network.
                com.zenrimex.network.UdpConnection udpNetwork = ConnectionMaintainService.Companion.getUdpNetwork();
                connection.setConnectedServer(udpNetwork != null ? udpNetwork.getConnectedServer() : null);
            }
            // The two-byte message is {24, 1}. It goes through the service's network and must be
            // confirmed before the launch continues.
            byte[] w = new byte[2];
            w[0] = (byte) 24;
            w[1] = (byte) 1;
            com.zenrimex.network.UdpConnection udpNetwork2 = ConnectionMaintainService.Companion.getUdpNetwork();
            if (udpNetwork2 == null || !udpNetwork2.sendConfirmedToServer(w)) {
                return false;
            }
            // The same array is reused after the first send returns, so the new connection sends
            // {4, 1}; it must also be confirmed.
            w[0] = (byte) 4;
            com.zenrimex.network.UdpConnection connection2 = fragment.getConnection();
            if (connection2 == null || !connection2.sendConfirmedToServer(w)) {
                return false;
            }
            com.zenrimex.network.UdpConnection udpNetwork3 = ConnectionMaintainService.Companion.getUdpNetwork();
            com.zenrimex.network.ServerInfo serverInfo;
            InetAddress address;
            // The data channel goes to the address of the service's current server, so the launch
            // fails when there is no server or address.
            if (udpNetwork3 == null || (serverInfo = udpNetwork3.getConnectedServer()) == null
                    || (address = serverInfo.getInetAddress()) == null) {
                return false;
            }
            try {
                // This is the only path that returns true; an IOException while connecting falls
                // through to false.
                fragment.setDataChannel(new com.zenrimex.network.SocketConnection(address, 28460));
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Lets the user choose the pen color and size. OK reports both to the listener, and cancel
     * closes the dialog with no callback.
     */
    public static final class PaintSetupDialog extends android.support.v4.app.DialogFragment
            implements ColorPicker.OnColorChangedListener, OpacityBar.OnOpacityChangedListener {
        public static final PaintSetupCompanion Companion = new PaintSetupCompanion();
        private PaintSetupListener listener;
        /**
         * Starts from the "color" argument, changes with every picker update through
         * onColorChanged, and is what OK reports.
         */
        private int selectedColor;
        private int penSize;
        private ColorPicker picker;
        private HashMap cache;

        public final void setListener(PaintSetupListener listener2) {
            this.listener = listener2;
        }

        public final PaintSetupListener getListener() {
            return this.listener;
        }

        public final int getSelectedColor() {
            return this.selectedColor;
        }

        public final int getPenSize() {
            return this.penSize;
        }

        public final void setPenSize(int i) {
            this.penSize = i;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            if (bundle != null) {
                this.selectedColor = bundle.getInt("color");
                this.penSize = bundle.getInt("penSize");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.paint_setup_dlg, container, false);
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            OpacityBar opacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);
            SVBar svBar = (SVBar) view.findViewById(R.id.svbar);
            this.picker = (ColorPicker) view.findViewById(R.id.picker);
            ColorPicker colorPicker = this.picker;
            if (colorPicker != null) {
                colorPicker.addOpacityBar(opacityBar);
                colorPicker.addSVBar(svBar);
                colorPicker.setOldCenterColor(this.selectedColor);
                colorPicker.setOnColorChangedListener(this);
                colorPicker.setShowOldCenterColor(true);
                colorPicker.setColor(this.selectedColor);
            }
            TextView penSizeTxt = (TextView) view.findViewById(R.id.pen_size);
            penSizeTxt.setText(String.valueOf(this.penSize));
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.pen_size_pb);
            // progress 0..100 maps to sizes 10..50
            seekBar.setProgress((int) ((((double) (this.penSize - 10)) / 40.0d) * 100.0d));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress 37 gives 37 / 100 * 40 + 10 = 24.8, which is truncated to 24;
                    // progress 100 gives 50.
                    PaintSetupDialog.this.setPenSize((int) (((double) progress) / 100.0d * 40.0d + 10.0d));
                    TextView sizeText = (TextView) view.findViewById(R.id.pen_size);
                    if (sizeText != null) {
                        sizeText.setText(String.valueOf(PaintSetupDialog.this.getPenSize()));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            opacityBar.setOnOpacityChangedListener(this);
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaintSetupDialog.this.dismiss();
                }
            });
            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaintSetupListener listener = PaintSetupDialog.this.getListener();
                    if (listener != null) {
                        listener.onPaintSetupChanged(PaintSetupDialog.this.getSelectedColor(),
                                PaintSetupDialog.this.getPenSize());
                    }
                    PaintSetupDialog.this.dismiss();
                }
            });
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearCache();
        }

        @Override
        public void onColorChanged(int newColor) {
            this.selectedColor = newColor;
        }

        @Override
        public void onOpacityChanged(int opacity) {
        }

        public void clearCache() {
            HashMap hashMap = this.cache;
            if (hashMap != null) {
                hashMap.clear();
            }
        }

        public static final class PaintSetupCompanion {
            private PaintSetupCompanion() {
            }

            /**
             * Passes the color and size through the arguments read in onCreate, while the listener
             * is held only in a field. Style 0 is DialogFragment.STYLE_NORMAL.
             */
            public final PaintSetupDialog newInstance(int color, int penSize2, PaintSetupListener onPaintSetupChangeListener) {
                Bundle args = new Bundle();
                args.putInt("color", color);
                args.putInt("penSize", penSize2);
                PaintSetupDialog dialog = new PaintSetupDialog();
                dialog.setArguments(args);
                dialog.setStyle(0, R.style.AppTheme_TransparentDialog);
                dialog.setListener(onPaintSetupChangeListener);
                return dialog;
            }
        }
    }

    /**
     * Lets the user choose the board background color with the same picker setup as the pen
     * dialog. Only OK reports the color.
     */
    public static final class BackgroundSetupDialog extends android.support.v4.app.DialogFragment
            implements ColorPicker.OnColorChangedListener, OpacityBar.OnOpacityChangedListener {
        public static final BackgroundSetupCompanion Companion = new BackgroundSetupCompanion();
        private BackgroundSetupListener listener;
        private int selectedColor;
        private ColorPicker picker;
        private HashMap cache;

        public final void setListener(BackgroundSetupListener listener2) {
            this.listener = listener2;
        }

        public final BackgroundSetupListener getListener() {
            return this.listener;
        }

        public final int getSelectedColor() {
            return this.selectedColor;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            if (bundle != null) {
                this.selectedColor = bundle.getInt("color");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.board_background_setup_dlg, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            OpacityBar opacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);
            SVBar svBar = (SVBar) view.findViewById(R.id.svbar);
            this.picker = (ColorPicker) view.findViewById(R.id.picker);
            ColorPicker colorPicker = this.picker;
            if (colorPicker != null) {
                colorPicker.addOpacityBar(opacityBar);
                colorPicker.addSVBar(svBar);
                colorPicker.setOldCenterColor(this.selectedColor);
                colorPicker.setOnColorChangedListener(this);
                colorPicker.setShowOldCenterColor(true);
                colorPicker.setColor(this.selectedColor);
            }
            opacityBar.setOnOpacityChangedListener(this);
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackgroundSetupDialog.this.dismiss();
                }
            });
            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackgroundSetupListener listener = BackgroundSetupDialog.this.getListener();
                    if (listener != null) {
                        listener.onBackgroundChanged(BackgroundSetupDialog.this.getSelectedColor());
                    }
                    BackgroundSetupDialog.this.dismiss();
                }
            });
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearCache();
        }

        @Override
        public void onColorChanged(int newColor) {
            // Every picker change, including opacity and SV bar moves, updates the color that OK
            // reports.
            this.selectedColor = newColor;
        }

        @Override
        public void onOpacityChanged(int opacity) {
        }

        public void clearCache() {
            HashMap hashMap = this.cache;
            if (hashMap != null) {
                hashMap.clear();
            }
        }

        public static final class BackgroundSetupCompanion {
            private BackgroundSetupCompanion() {
            }

            /**
             * Passes the color through the arguments and holds the listener only in a field; style
             * 0 is STYLE_NORMAL.
             */
            public final BackgroundSetupDialog newInstance(int color, BackgroundSetupListener onBackgroundSetupChangeListener) {
                Bundle args = new Bundle();
                args.putInt("color", color);
                BackgroundSetupDialog dialog = new BackgroundSetupDialog();
                dialog.setArguments(args);
                dialog.setStyle(0, R.style.AppTheme_TransparentDialog);
                dialog.setListener(onBackgroundSetupChangeListener);
                return dialog;
            }
        }
    }

    /**
     * Lets the user set the eraser size and whether erasing also removes the background. OK
     * reports the slider value and the checkbox state.
     */
    public static final class EraserSetupDialog extends android.support.v4.app.DialogFragment {
        public static final EraserSetupCompanion Companion = new EraserSetupCompanion();
        private EraserSetupListener listener;
        private int eraserSize;
        private boolean eraseBackground;
        private HashMap cache;

        public final void setListener(EraserSetupListener listener2) {
            this.listener = listener2;
        }

        public final EraserSetupListener getListener() {
            return this.listener;
        }

        public final int getEraserSize() {
            return this.eraserSize;
        }

        public final void setEraserSize(int i) {
            this.eraserSize = i;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            if (bundle != null) {
                // When the keys are missing the defaults are size 10 and false, which put the
                // slider at progress 0 and leave the checkbox unchecked.
                this.eraserSize = bundle.getInt("size", 10);
                this.eraseBackground = bundle.getBoolean("eraseBackground", false);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.eraser_setup_dlg, container, false);
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            TextView penSizeTxt = (TextView) view.findViewById(R.id.size);
            penSizeTxt.setText(String.valueOf(this.eraserSize));
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.size_pb);
            // progress 0..100 maps to sizes 10..50
            seekBar.setProgress((int) ((((double) (this.eraserSize - 10)) / 40.0d) * 100.0d));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (EraserSetupDialog.this.getView() != null) {
                        // Progress 50 gives 50 / 100 * 40 + 10 = 30.
                        EraserSetupDialog.this.setEraserSize((int) (((double) progress) / 100.0d * 40.0d + 10.0d));
                        ((TextView) view.findViewById(R.id.size))
                                .setText(String.valueOf(EraserSetupDialog.this.getEraserSize()));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The eraseBackground field only sets the checkbox's starting state; OK reads the
            // checkbox itself.
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.erase_background);
            checkBox.setChecked(this.eraseBackground);
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EraserSetupDialog.this.dismiss();
                }
            });
            view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called only while the view exists, but the dialog is
                    // dismissed either way.
                    if (EraserSetupDialog.this.getView() != null) {
                        EraserSetupListener listener = EraserSetupDialog.this.getListener();
                        if (listener != null) {
                            listener.onEraserChanged(EraserSetupDialog.this.getEraserSize(), checkBox.isChecked());
                        }
                    }
                    EraserSetupDialog.this.dismiss();
                }
            });
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearCache();
        }

        public void clearCache() {
            HashMap hashMap = this.cache;
            if (hashMap != null) {
                hashMap.clear();
            }
        }

        public interface EraserSetupListener {
            void onEraserChanged(int size, boolean eraseBackground);
        }

        public static final class EraserSetupCompanion {
            private EraserSetupCompanion() {
            }

            public final EraserSetupDialog newInstance(int size, boolean eraseBackground, EraserSetupListener onEraserSetupChangeListener) {
                Bundle args = new Bundle();
                args.putInt("size", size);
                args.putBoolean("eraseBackground", eraseBackground);
                EraserSetupDialog dialog = new EraserSetupDialog();
                dialog.setArguments(args);
                dialog.setStyle(0, R.style.AppTheme_TransparentDialog);
                dialog.setListener(onEraserSetupChangeListener);
                return dialog;
            }
        }
    }

    /**
     * onClose comes from the close icon, and onSizeChanged from every surfaceChanged with the
     * surface size in pixels.
     */
    public interface BoardListener {
        void onClose();

        void onSizeChanged(int width, int height);
    }

    public interface PaintSetupListener {
        void onPaintSetupChanged(int color, int size);
    }

    public interface BackgroundSetupListener {
        void onBackgroundChanged(int color);
    }

    public static final class BlackBoardCompanion {
        private BlackBoardCompanion() {
        }

        /**
         * The background color goes into the arguments that onCreate reads; the callback is set
         * straight into a field.
         */
        public final BlackBoardFragment newInstance(int backgroundColor, BoardListener callback) {
            Bundle args = new Bundle();
            args.putInt("backgroundColor", backgroundColor);
            BlackBoardFragment fragment = new BlackBoardFragment();
            fragment.setArguments(args);
            fragment.setBoardListener(callback);
            return fragment;
        }
    }

}
