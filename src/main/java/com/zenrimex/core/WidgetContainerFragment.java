/*
 * Hosts a touchpad toolbar whose buttons open a "more" sheet, toggle the soft keyboard, switch
 * gyroscope-driven mouse motion on and off, toggle fullscreen, and take a photo that is sent to
 * the connected server, beside a horizontal list of widget layouts owned by a TouchPadFragment. A
 * photo moves from the take-photo button through the camera permission check, a camera intent
 * writing to a FileProvider URI, onActivityResult, a media-scan broadcast and PhotoUploadTask. The
 * upload first trades one-byte acknowledgements over the UDP connection and then streams the file
 * through a SocketConnection. photoPath is shared state: createImageFile sets it and
 * onActivityResult reads it, so the capture must start from this instance. The gyroscope
 * registration and the mouse_3d button tint are kept in step by its click handler and onPause.
 */
package com.zenrimex.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ServerInfo;
import com.zenrimex.network.SocketConnection;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.sensor.GyroscopeSensor;
import com.zenrimex.sensor.SensorCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class WidgetContainerFragment extends Fragment {
    /**
     * Takes one photo file path, publishes progress as a fraction from 0 to 1, and yields true
     * only when the handshake and the whole file transfer finish without an IOException. The
     * fragment is held weakly so a running upload does not keep it reachable, and each UI callback
     * rechecks the reference before touching views.
     */
    private static final class PhotoUploadTask extends AsyncTask<String, Double, Boolean> {
        /**
         * Cleared once the fragment is collected; from then on the UI callbacks return without
         * doing anything.
         */
        private WeakReference<WidgetContainerFragment> fragmentRef;

        public PhotoUploadTask(WidgetContainerFragment fragment) {
            fragmentRef = new WeakReference<WidgetContainerFragment>(fragment);
        }


        @Override
        protected Boolean doInBackground(String... strings) {
            // strings[0] is the photoPath passed by onActivityResult, so execute must receive at
            // least one argument.
            File currentPhotoFile = new File(strings[0]);
            // ACK is the byte sent to the server, and a reply equal to SERVER_ACK is the only
            // thing that ends the handshake successfully.
            byte ACK = 39, SERVER_ACK = 127;
            boolean bComplete = false;
            // One-byte buffer reused both for the outgoing ACK and for the server's reply.
            byte data[] = new byte[1];
            data[0] = 0;
            InetAddress serverAddr = null;
            // Any missing link from UDP connection to server address returns false, which
            // onPostExecute turns into the upload_failed message.
            UdpConnection udpConnection = ConnectionMaintainService.Companion.getUdpNetwork();
            if (udpConnection == null) {
                return false;
            }
            ServerInfo serverInfo = udpConnection.getConnectedServer();
            if (serverInfo != null) {
                serverAddr = serverInfo.getInetAddress();
            } else {
                return false;
            }
            if (serverAddr == null) {
                return false;
            }
            // Ask the server for an acknowledgement before opening the file connection
            final int RETRY_UNTIL_ACK_LIMIT = 5;
            int retries = 0;
            // Each readAvailable waits at most this timeout, so with the limit of 5 the handshake
            // gives up after five timed-out reads.
            udpConnection.setTimeout(1000);
            do {
                data[0] = ACK;
                udpConnection.write(data);
                try {
                    // A reply other than SERVER_ACK neither completes the handshake nor counts as
                    // a retry; only a timeout increases retries, and the loop then writes ACK
                    // again.
                    udpConnection.readAvailable(data);
                    if (data[0] == SERVER_ACK) {
                        bComplete = true;
                        break;
                    }

                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    ++retries;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } while (retries < RETRY_UNTIL_ACK_LIMIT);
            if (!bComplete) {
                Log.e("ds", "dont recv SERVER_ACK after 5 times");
                return false;
            }
            try {
                // The file goes to port 28452 on the same address that answered the handshake, as
                // the file name, then the length as an int, then the raw bytes.
                SocketConnection socketConnection = new SocketConnection(serverAddr, 28452);
                socketConnection.writeString(currentPhotoFile.getName());
                long totalLength;
                long rRemain = totalLength = currentPhotoFile.length();
                // The length is sent as an int, so the header carries the file size only within
                // the int range.
                socketConnection.writeInt((int) totalLength);
                // File data is copied in chunks of at most 10240 bytes.
                byte psendBuff[] = new byte[10240];
                int readCount;
                FileInputStream fileInputStream = new FileInputStream(currentPhotoFile);
                while (rRemain > 0) {
                    if ((readCount = fileInputStream.read(psendBuff)) == -1) continue;
                    // rRemain counts down from the file length, and the loop ends once it reaches
                    // zero.
                    rRemain -= readCount;
                    socketConnection.writeFully(psendBuff, readCount);
                    // Progress is the share already sent; a 25600-byte file read as 10240, 10240
                    // and 5120 bytes leaves 15360, 5120 and 0, publishing 0.4, 0.8 and 1.0.
                    double progress = 1.0d - (double) rRemain / totalLength;
                    publishProgress(progress);
                }
                fileInputStream.close();
                socketConnection.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground: hides the progress bar and shows
            // upload_success or upload_failed.
            WidgetContainerFragment widgetContainerFragment = fragmentRef.get();
            if (widgetContainerFragment == null) {
                return;
            }
            if (result != null) {
                boolean isSuccess = (boolean) result;
                View view = widgetContainerFragment.getView();
                // The view may already be gone even though the fragment is still alive, so the bar
                // is looked up only when it exists.
                if (view != null) {
                    ProgressBar progressBar = view.findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                showActivityMessage(widgetContainerFragment, isSuccess ? R.string.upload_success : R.string.upload_failed, 0);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, showing the progress bar and the
            // photo_uploading message.
            super.onPreExecute();
            WidgetContainerFragment widgetContainerFragment = fragmentRef.get();
            if (widgetContainerFragment == null) {
                return;
            }
            View view = widgetContainerFragment.getView();
            ProgressBar progressBar = view != null ? view.findViewById(R.id.progress_bar) : null;
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            showActivityMessage(widgetContainerFragment, R.string.photo_uploading, 0);
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            // values[0] is the fraction published from doInBackground.
            Double it = values[0];
            if (it == null) {
                return;
            }
            WidgetContainerFragment widgetContainerFragment = fragmentRef.get();
            if (widgetContainerFragment == null) {
                return;
            }
            View view = widgetContainerFragment.getView();
            if (view == null) {
                return;
            }
            ProgressBar progressBar = view.findViewById(R.id.progress_bar);
            if (progressBar != null) {
                // The fraction is turned into a percent, e.g. 0.4 becomes 40, which fills the bar
                // in step with the ProgressBar default maximum of 100.
                double percentage = it;
                // The animated setProgress overload exists only from API 24 (N), so older devices
                // set the value without animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    progressBar.setProgress((int) (100 * percentage), true);
                } else {
                    progressBar.setProgress((int) (100 * percentage));
                }
            }
        }
    }

    /**
     * Emptied by clearCache when the view is destroyed; the null check there covers the case where
     * it was never assigned.
     */
    private HashMap cachedViews;

    /**
     * Absolute path of the latest file made by createImageFile; broadcastMediaScan and the upload
     * both read it after the camera returns.
     */
    private String photoPath;

    private WidgetListAdapter widgetAdapter;

    private RecyclerView recyclerView;

    /**
     * Built in onCreate with gyroListener, so it exists before any view or click handler uses it.
     */
    private GyroscopeSensor gyroController;

    /**
     * Turns gyroscope rotation rates into relative mouse moves sent through ControlView's slider
     * state.
     */
    private static final class GyroSensorListener implements SensorCallback {
        /**
         * Zero means no earlier event, so the first event only records its timestamp and sends
         * nothing.
         */
        private long lastTimestamp;

        @Override
        public void onRegistered() {

        }

        @Override
        public void onSensorEvent(SensorEvent e) {
            if (lastTimestamp != 0L) {
                // elapsed time in seconds (timestamps are in nanoseconds)
                final float dT = (e.timestamp - lastTimestamp) * 1.0E-9f;
                // Each delta is the negated rate times elapsed seconds times 600, narrowed to a
                // byte; values[2] feeds the first delta and values[0] the second. With values[2] =
                // 1.0 and 0.02 s elapsed, the first delta is -(1.0 × 0.02 × 600) = -12.
                ControlView.Companion.getSliderState().getMouse().
                        setDelta((byte) (-e.values[2] * dT * 600.0f), (byte) (-e.values[0] * dT *
                                600.0f));
                // The delta is set first and then sent, once per sensor event after the first.
                ControlView.Companion.getSliderState().getMouse().send();
            }
            lastTimestamp = e.timestamp;
        }

        @Override
        public void onUnregistered() {

        }

    }

    /**
     * The single listener handed to the GyroscopeSensor in onCreate; its lastTimestamp lives as
     * long as the fragment.
     */
    private final GyroSensorListener gyroListener = new GyroSensorListener();


    /**
     * Lists the widget layouts from TouchPadFragment.getWidgetLayouts, reading that list afresh on
     * each count, bind and click, so the adapter holds no copy. At most one layout is selected at
     * a time; it is tinted here and shown in the TouchPadFragment's widget container.
     */
    public final class WidgetListAdapter extends RecyclerView.Adapter<WidgetListAdapter.WidgetViewHolder> implements View.OnClickListener {

        /**
         * -1 is the value of RecyclerView.NO_POSITION and means nothing is selected.
         */
        private int selectedPosition = -1;

        private LayoutFileInfo selectedWidget;

        @Override
        public void onClick(View v) {
            // Each early return below leaves the selection unchanged when the TouchPadFragment,
            // the list, the position or the layout cannot be found.
            TouchPadFragment touchPadFragment = TouchPadFragment.Companion.findFragment(WidgetContainerFragment.this);
            if (touchPadFragment == null) {
                return;
            }
            RecyclerView recyclerView = WidgetContainerFragment.getRecyclerView(WidgetContainerFragment.this);
            if (recyclerView == null) {
                return;
            }
            // NO_POSITION comes back when the clicked view no longer maps to an adapter item, e.g.
            // while it is being removed.
            int position = recyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            List<LayoutFileInfo> layouts = touchPadFragment.getWidgetLayouts();
            if (layouts == null) {
                return;
            }
            LayoutFileInfo layoutFileInfo = layouts.get(position);
            if (layoutFileInfo == null) {
                return;
            }
            // The old row is redrawn first so it loses its tint, and the new row is redrawn after
            // the state changes.
            if (selectedPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(selectedPosition);
            }
            // Clicking the selected layout again deselects it and clears the container, while
            // clicking another one switches to it; with row 2 selected, clicking row 4 shows
            // layout 4 and redraws rows 2 and 4, and clicking row 2 instead clears it and leaves
            // selectedPosition at -1.
            if (!layoutFileInfo.equals(selectedWidget)) {
                touchPadFragment.showWidgetContainer(layoutFileInfo);
                selectedWidget = layoutFileInfo;
                selectedPosition = position;
            } else {
                touchPadFragment.clearWidgetContainer();
                selectedWidget = null;
                selectedPosition = RecyclerView.NO_POSITION;
            }
            if (selectedPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(selectedPosition);
            }
        }

        @Override
        public int getItemCount() {
            TouchPadFragment touchPadFragment = TouchPadFragment.Companion.findFragment(WidgetContainerFragment.this);
            if (touchPadFragment != null) {
                List<LayoutFileInfo> list = touchPadFragment.getWidgetLayouts();
                return list != null ? list.size() : 0;
            }
            return 0;
        }

        @Override
        public WidgetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The adapter is the single click listener for every row, and onClick maps the clicked
            // view back to its position.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_widget_item, parent, false);
            view.setOnClickListener(this);
            return new WidgetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(WidgetViewHolder holder, int position) {
            TouchPadFragment touchPadFragment = TouchPadFragment.Companion.findFragment(WidgetContainerFragment.this);
            if (touchPadFragment == null) {
                return;
            }
            Context context = WidgetContainerFragment.this.getContext();
            if (context == null) {
                return;
            }
            List<LayoutFileInfo> layouts = touchPadFragment.getWidgetLayouts();
            if (layouts == null) {
                return;
            }
            LayoutFileInfo layoutFileInfo = layouts.get(position);
            if (layoutFileInfo == null) {
                return;
            }
            // The selection is matched by equals on the layout, not by position, so the tint
            // follows the layout.
            if (layoutFileInfo.equals(selectedWidget)) {
                holder.getIconView().setColorFilter(ContextCompat.getColor(context, R.color.primaryLightColor), PorterDuff.Mode.MULTIPLY);
                holder.getNameView().setTextColor(ContextCompat.getColor(context, R.color.primaryLightColor));
            } else {
                holder.getNameView().setTextColor(ContextCompat.getColor(context, R.color.primaryTextColor));
                holder.getIconView().clearColorFilter();
            }
            try {
                // A null icon falls back to the default widget drawable; any exception while
                // loading or setting the icon skips the title too, so the row keeps whatever it
                // showed before.
                Bitmap bitmap = LayoutRepository.instance.loadLayoutIcon(context, layoutFileInfo);
                if (bitmap == null) {
                    holder.getIconView().setImageResource(R.drawable.ic_widgets_white_36px);
                } else {
                    holder.getIconView().setImageBitmap(bitmap);
                }
                holder.getNameView().setText(layoutFileInfo.getTitle());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the icon and name views once per inflated row so binding does not search the
         * row again.
         */
        public final class WidgetViewHolder extends RecyclerView.ViewHolder {
            private ImageView iconView;

            private TextView nameView;

            public final ImageView getIconView() {
                return iconView;
            }

            public final TextView getNameView() {
                return nameView;
            }

            public WidgetViewHolder(View itemView) {
                super(itemView);
                View iconView = itemView.findViewById(R.id.widget_icon);
                this.iconView = (ImageView) iconView;
                View nameView = itemView.findViewById(R.id.widget_name);
                this.nameView = (TextView) nameView;
            }
        }
    }

    /**
     * Shows a snackbar through MainActivity; does nothing when the fragment is detached or hosted
     * by another activity, since instanceof is false for null too.
     */
    public static final void showActivityMessage(WidgetContainerFragment widgetContainerFragment, int resourceId, int length) {
        FragmentActivity host = widgetContainerFragment.getActivity();
        MainActivity mainActivity = (host instanceof MainActivity) ? (MainActivity) host : null;
        if (mainActivity != null) mainActivity.showSnackbar(resourceId, length);
    }

    /**
     * Static accessor the inner adapter uses to reach the list it is attached to.
     */
    public static final RecyclerView getRecyclerView(WidgetContainerFragment widgetContainerFragment) {
        return widgetContainerFragment.recyclerView;
    }

    /**
     * Asks the media scanner to index the file at photoPath so the captured photo shows up in
     * other apps; photoPath must already be set.
     */
    private final void broadcastMediaScan(Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(new File(photoPath));
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns true only when CAMERA is already granted. Otherwise it starts an asynchronous
     * request with code 5, after a rationale dialog if the system asks for one, and returns false;
     * onRequestPermissionsResult then launches the camera once the grant arrives.
     */
    private final boolean checkCameraPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.info)
                        .setMessage(R.string.take_photo_permission_request)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface onClick, int which) {
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
                            }
                        })
                        .create().show();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 5);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches startActivityForResult in launchCameraIntent, and the camera has
        // written its image to photoPath through EXTRA_OUTPUT.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            Context context = getContext();
            if (context != null) {
                broadcastMediaScan(context);
                PhotoUploadTask photoUploadTask = new PhotoUploadTask(this);
                photoUploadTask.execute(photoPath);
            }
        }
    }

    /**
     * Does nothing when no app can handle image capture. If creating the file throws, no camera is
     * started and no message is shown.
     */
    private final void launchCameraIntent(Context context) {
        try {
            Intent photoCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (photoCaptureIntent.resolveActivity(context.getPackageManager()) != null) {
                File photoFile;
                photoFile = createImageFile(context);
                // The authority is the package name plus ".fileProvider" and must match a
                // FileProvider declared for the app, or getUriForFile fails.
                String photoURI = context.getApplicationInfo().packageName + ".fileProvider";
                Uri uri = FileProvider.getUriForFile(context, photoURI, photoFile);
                photoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(photoCaptureIntent, 2);
            }
        } catch (IOException e) {

        }
    }

    /**
     * Creates an empty file named JPEG_, a yyyyMMdd_HHmmss timestamp and an underscore, then
     * createTempFile's generated part and .jpg, in the app's external Pictures directory. It
     * records the path in photoPath as a side effect.
     */
    private final File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */".jpg", /* suffix */storageDir /* directory */);
        photoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 5 matches the requests made in checkCameraPermission; an empty grantResults, as
        // when the request is cancelled, counts as denied.
        if (requestCode == 5) {
            Context context = getContext();
            if (context != null) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCameraIntent(context);
                } else {
                    showActivityMessage(this, R.string.take_photo_permission_request_failed, 0);
                }
            }
        }
    }

    /**
     * Static accessor the mouse_3d click handler uses to reach the sensor.
     */
    public static final GyroscopeSensor getGyroController(WidgetContainerFragment widgetContainerFragment) {
        return widgetContainerFragment.gyroController;
    }

    /**
     * Static entry point to checkCameraPermission, with its side effect of requesting the
     * permission when it is missing.
     */
    public static final boolean hasCameraPermission(WidgetContainerFragment widgetContainerFragment, Context context) {
        return widgetContainerFragment.checkCameraPermission(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is the sensor's context, and gyroListener receives its events once register
        // succeeds.
        gyroController = new GyroscopeSensor(getActivity(), gyroListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the five toolbar buttons and the widget list each time the view is created.
        View view = inflater.inflate(R.layout.fragment_touchpad_toolbar, container, false);
        view.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                FragmentManager fragmentManager;
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    fragmentManager = activity.getSupportFragmentManager();
                    if (fragmentManager == null) {
                        return;
                    }
                } else {
                    return;
                }
                // A fresh sheet is created on every click and shown under the tag
                // "layout_more_fragment".
                TouchPadMoreFragment morFragment = TouchPadMoreFragment.Companion.newInstance();
                morFragment.show(fragmentManager, "layout_more_fragment");
            }
        });
        view.findViewById(R.id.keyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Focuses the toolbar and toggles the soft keyboard against its window token; if
                // the toolbar is missing the token is null.
                if (ConnectionMaintainService.Companion.isConnected()) {
                    InputMethodManager imm = null;
                    FragmentActivity host = getActivity();
                    Object obj = host != null ? host.getSystemService(Context.INPUT_METHOD_SERVICE) : null;
                    if (obj instanceof InputMethodManager) {
                        imm = (InputMethodManager) obj;
                    }
                    FragmentActivity host2 = getActivity();
                    View toolbarView = host2 == null ? null : host2.findViewById(R.id.toolbar);
                    if (toolbarView != null) {
                        toolbarView.requestFocus();
                    }
                    if (imm != null) {
                        IBinder token = null;
                        FragmentActivity host3 = getActivity();
                        View toolbarView2 = host3 == null ? null : host3.findViewById(R.id.toolbar);
                        if (toolbarView2 != null) {
                            token = toolbarView2.getWindowToken();
                        }
                        imm.toggleSoftInputFromWindow(token, 0, 0);
                    }
                } else {
                    FragmentActivity activity = getActivity();
                    MainActivity mainActivity = (MainActivity) (activity instanceof MainActivity ? activity : null);
                    if (mainActivity != null) mainActivity.shakeNoConnectionView();
                }
            }
        });

        view.findViewById(R.id.mouse_3d).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if (!ConnectionMaintainService.Companion.isConnected()) {
                    FragmentActivity activity = getActivity();
                    MainActivity mainActivity = (MainActivity) (activity instanceof MainActivity ? activity : null);
                    if (mainActivity != null) mainActivity.shakeNoConnectionView();
                    return;
                }
                // A failed register leaves the button untinted and shows sensor_not_available
                // instead.
                GyroscopeSensor gyroController = getGyroController(WidgetContainerFragment.this);
                if (gyroController != null) {
                    // The button's tint mirrors the registered state. onPause() unregisters and
                    // clears the tint so the two stay in step.
                    if (gyroController.isRegistered()) {
                        gyroController.unregister();
                        ImageButton button = (ImageButton) (it instanceof ImageButton ? it : null);
                        if (button != null) button.clearColorFilter();
                    } else if (gyroController.register()) {
                        Context context = getContext();
                        if (context != null) {
                            ImageButton button = (ImageButton) (it instanceof ImageButton ? it : null);
                            if (button != null) button.setColorFilter(ContextCompat.getColor(context, R.color.primaryLightColor));
                        }
                    } else {
                        WidgetContainerFragment.showActivityMessage(WidgetContainerFragment.this, R.string.sensor_not_available, 0);
                    }
                }
            }
        });
        view.findViewById(R.id.zoom).setOnClickListener(new View.OnClickListener() {
            // Starts false for every new view, since a new listener is made in each onCreateView.
            private boolean isFullscreen;

            @Override
            public void onClick(View v) {
                VectorDrawableCompat drawableCompat = null;
                ImageButton button;
                // The icon is chosen from the state before this click. isFullscreen is then
                // updated from toggleFullScreen, and stays unchanged if the host is not a
                // MainActivity.
                if (!isFullscreen) {
                    drawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_fullscreen_exit_white_36px, null);
                    if (drawableCompat == null) {
                        return;
                    }
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    drawableCompat.setColorFilter(ContextCompat.getColor(context, R.color.primaryLightColor), PorterDuff.Mode.MULTIPLY);
                    button = (ImageButton) (v instanceof ImageButton ? v : null);
                    if (button != null) button.setImageDrawable(drawableCompat);
                } else {
                    drawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_fullscreen_white_36px, null);
                    button = (ImageButton) (v instanceof ImageButton ? v : null);
                    if (button != null) button.setImageDrawable(drawableCompat);
                }
                FragmentActivity hostActivity = getActivity();
                MainActivity mainActivity = (MainActivity) (hostActivity instanceof MainActivity ? hostActivity : null);
                if (mainActivity != null) {
                    isFullscreen = mainActivity.toggleFullScreen();
                }
            }
        });

        view.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if (!ConnectionMaintainService.Companion.isConnected()) {
                    FragmentActivity activity = getActivity();
                    MainActivity mainActivity = (MainActivity) (activity instanceof MainActivity ? activity : null);
                    if (mainActivity != null) mainActivity.shakeNoConnectionView();
                } else if (ConnectionMaintainService.Companion.getConnectionType() == 2) {
                    FragmentActivity activity = getActivity();
                    MainActivity mainActivity = (MainActivity) (activity instanceof MainActivity ? activity : null);
                    if (mainActivity != null) mainActivity.showSnackbar(R.string.fucntion_not_support_bth, 0);
                } else {
                    Context context = getContext();
                    // The camera opens at once only if the permission is already granted;
                    // otherwise the permission callback opens it later.
                    if (context != null && hasCameraPermission(WidgetContainerFragment.this, context)) launchCamera(WidgetContainerFragment.this, context);
                }
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.widgets);
        // horizontal, not reversed
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), 0, false);
        RecyclerView recyclerView = WidgetContainerFragment.this.recyclerView;
        if (recyclerView != null) recyclerView.setLayoutManager(layoutManager);
        // A new adapter is made per view, so its selection resets whenever the view is recreated.
        widgetAdapter = new WidgetListAdapter();
        RecyclerView recyclerView2 = WidgetContainerFragment.this.recyclerView;
        if (recyclerView2 != null) recyclerView2.setAdapter(widgetAdapter);

        return view;
    }

    public static final void launchCamera(WidgetContainerFragment fragment, Context context) {
        fragment.launchCameraIntent(context);
    }

    /**
     * Lets other code reach the adapter, for example to refresh it when the layout list changes.
     */
    public final WidgetListAdapter getWidgetAdapter() {
        return widgetAdapter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied together with the view because its contents belong to the destroyed view.
        clearCache();
    }

    public void clearCache() {
        if (this.cachedViews != null) this.cachedViews.clear();
    }

    @Override
    public void onPause() {
        GyroscopeSensor gyroscopeSensor;
        super.onPause();
        // Stops sensor events while the fragment is paused and clears the tint, so the next
        // mouse_3d click sees the sensor unregistered and registers it again.
        if ((gyroscopeSensor = this.gyroController) != null && gyroscopeSensor.isRegistered()) {
            gyroscopeSensor.unregister();
            View view = this.getView();
            View mouseButton = view != null ? view.findViewById(R.id.mouse_3d) : null;
            ImageButton button = (ImageButton) (mouseButton instanceof ImageButton ? mouseButton : null);
            if (button != null) button.clearColorFilter();
        }
    }

    /**
     * Holds the factory and lookup helpers, reached through the static Companion field.
     */
    public static final class Companion {
        private Companion() {

        }

        /**
         * Creates the fragment with no arguments; it keeps no state that needs to be passed in.
         */
        public final WidgetContainerFragment newInstance() {
            return new WidgetContainerFragment();
        }

        /**
         * Finds the fragment by the tag "tp_tb_frg". It returns null unless a
         * WidgetContainerFragment was added under exactly that tag in the fragment manager that
         * getFragmentManager() returns.
         */
        public final WidgetContainerFragment findInstance(Fragment fragment) {
            FragmentManager fragmentManager = fragment.getFragmentManager();
            Fragment frg = (fragmentManager != null ? fragmentManager.findFragmentByTag("tp_tb_frg") : null);
            return (WidgetContainerFragment) (frg instanceof WidgetContainerFragment ? frg : null);
        }
    }

    /**
     * Single shared instance through which callers reach newInstance and findInstance.
     */
    public static final Companion Companion = new Companion();
}
