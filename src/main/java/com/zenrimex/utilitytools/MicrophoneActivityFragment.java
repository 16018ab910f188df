/*
 * Lets the user start and stop microphone capture from a single mic icon by driving a
 * MicrophoneService, which it binds in onCreate and unbinds in onDestroy. The ServiceConnection
 * stores the bound service and installs a capture-state listener. A tap on the icon either toggles
 * capture and shows the progress bar, or first asks for RECORD_AUDIO; the result comes back with
 * request code 1 and toggles capture on grant. The listener then tints or clears the icon, hides
 * the bar and, after a successful start, also starts the service. Messages reach the user only
 * when the host is a MicrophoneActivity.
 */
package com.zenrimex.utilitytools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrimex.core.R;

import java.util.HashMap;

/**
 * Fragment with a button that starts and stops microphone capture through MicrophoneService.
 */
public final class MicrophoneActivityFragment extends Fragment {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until binding
     * completes, so each use checks it first.
     */
    private MicrophoneService microphoneService;
    private HashMap viewCache;

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Shows the message through the host's snackbar. When the fragment is detached, or its host is
     * any other activity type, the instanceof check fails and the message is dropped.
     */
    private void showMessage(int messageRes, int duration) {
        FragmentActivity activity = this.getActivity();
        if (!(activity instanceof MicrophoneActivity)) {
            activity = null;
        }

        MicrophoneActivity parentActivity = (MicrophoneActivity) activity;
        if (parentActivity != null) {
            parentActivity.showSnackbar(messageRes, duration);
        }

    }

    public static final MicrophoneActivityFragment.Companion Companion = new Companion();

    /**
     * Static forwarders let the anonymous listener and click classes reach private methods through
     * the fragment instance passed in.
     */
    public static final void showMessage(MicrophoneActivityFragment fragment, int messageRes, int duration) {
        fragment.showMessage(messageRes, duration);
    }

    public static final void requestRecordPermission(MicrophoneActivityFragment fragment, Activity activity) {
        fragment.checkRecordPermission(activity);
    }

    public static final void updateMicIcon(MicrophoneActivityFragment fragment, View view) {
        fragment.applyMicIconState(view);
    }

    /**
     * Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service when it is not running.
     * The answer arrives later, on the main thread, through serviceConnection. A fragment without
     * a context binds nothing.
     */
    private void bindMicService() {
        Context context = this.getContext();
        if (context != null) {
            Intent intent = new Intent(this.getContext(), MicrophoneService.class);
            context.bindService(intent, this.serviceConnection, 1);
        }

    }

    /**
     * Skips unbinding while no service is stored, which covers the time before onServiceConnected
     * and after onServiceDisconnected.
     */
    private void unbindMicService() {
        if (this.microphoneService != null) {
            Context context = this.getContext();
            if (context != null) {
                context.unbindService(this.serviceConnection);
            }

        }
    }

    /**
     * Does nothing when RECORD_AUDIO is already granted (checkSelfPermission returns 0,
     * PERMISSION_GRANTED). Otherwise it asks at once, or first shows an info dialog when the
     * system says a rationale is due and asks from its OK button. Either way the request code is
     * 1, which onRequestPermissionsResult matches.
     */
    private void checkRecordPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != 0) {
            final String[] permissionStrings = new String[]{"android.permission.RECORD_AUDIO"};
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.RECORD_AUDIO")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.info).setMessage(R.string.microphone_permission_request).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        MicrophoneActivityFragment.this.requestPermissions(permissionStrings, 1);
                    }
                }).create().show();
            } else {
                // This is Fragment.requestPermissions, not the activity's, so the result is
                // delivered to this fragment's onRequestPermissionsResult.
                this.requestPermissions(permissionStrings, 1);
            }
        }

    }

    /**
     * Brings the icon in line with the service's current state: tinted with the primary color
     * while recording, and untinted when not recording or when no service is bound.
     */
    private void applyMicIconState(View containerView) {
        MicrophoneService service = this.microphoneService;
        boolean recording = false;
        if (service != null && service.isRecording()) {
            recording = true;
        }

        if (recording) {
            // The tint needs a context for the color lookup; a detached fragment leaves the icon
            // as it is.
            Context context = this.getContext();
            if (context != null) {
                View micView = containerView.findViewById(R.id.mic);
                ImageView mic = micView instanceof ImageView ? (ImageView) micView : null;
                if (mic != null) {
                    mic.setColorFilter(ContextCompat.getColor(context, R.color.primaryColor));
                }
            }
        } else {
            View micView = containerView.findViewById(R.id.mic);
            ImageView mic = micView instanceof ImageView ? (ImageView) micView : null;
            if (mic != null) {
                mic.clearColorFilter();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_microphone, container, false);
        view.findViewById(R.id.mic).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clickedView) {
                // Runs on each tap of the mic icon.
                FragmentActivity activity = MicrophoneActivityFragment.this.getActivity();
                if (activity != null) {
                    // With permission granted, the tap toggles capture and shows the bar. The
                    // listener's onStarted or onStopped hides the bar again once the service has
                    // finished the start or stop.
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == 0) {
                        MicrophoneService service = MicrophoneActivityFragment.this.getMicService();
                        if (service != null) {
                            service.toggleCapture();
                        }

                        ContentLoadingProgressBar bar = MicrophoneActivityFragment.this.getProgressBar();
                        if (bar != null) {
                            bar.show();
                        }
                    } else {
                        // Without permission the tap does not toggle; capture then starts only
                        // from onRequestPermissionsResult, after the user grants it.
                        MicrophoneActivityFragment.requestRecordPermission(MicrophoneActivityFragment.this, activity);
                    }
                }

            }
        });
        // Kept in a field because the service callbacks reach the bar through getProgressBar,
        // without holding a view.
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the one used in checkRecordPermission. An empty grantResults array counts as a
        // refusal and shows the failure message; a first result of 0 means PERMISSION_GRANTED.
        if (requestCode == 1) {
            if (grantResults.length != 0 && grantResults[0] == 0) {
                if (microphoneService != null) {
                    microphoneService.toggleCapture();
                    if (progressBar != null) {
                        progressBar.show();
                    }
                }
            } else {
                showMessage(R.string.microphone_permission_request_failed, 0);
            }
        }

    }

    /**
     * Receives the bound service. Its callbacks run on the main thread, so they touch views
     * directly.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.e("ds", "onServiceConnected: ");
            MicrophoneActivityFragment fragment = MicrophoneActivityFragment.this;
            // A binder of any other type gives a null service. Then no listener is set, and the
            // icon update below only clears the tint.
            MicrophoneService.MicrophoneBinder microphoneBinder = iBinder instanceof MicrophoneService.MicrophoneBinder
                    ? (MicrophoneService.MicrophoneBinder) iBinder : null;
            MicrophoneService microphoneService = microphoneBinder != null ? microphoneBinder.getService() : null;
            fragment.setMicService(microphoneService);
            MicrophoneService service = MicrophoneActivityFragment.this.getMicService();
            if (service != null) {
                // The listener may run after the view is destroyed, so each callback reads the
                // root view through getView() and does nothing when it is null.
                MicrophoneService.MicCaptureStateListener listener = new MicrophoneService.MicCaptureStateListener() {
                    @Override
                    public void onStopped() {
                        Log.e("ds", "onStopped: ");
                        View rootView = MicrophoneActivityFragment.this.getView();
                        if (rootView != null) {
                            View micView = rootView.findViewById(R.id.mic);
                            ImageView mic = micView instanceof ImageView ? (ImageView) micView : null;
                            if (mic != null) {
                                mic.clearColorFilter();
                            }
                        }

                        ContentLoadingProgressBar bar = MicrophoneActivityFragment.this.getProgressBar();
                        if (bar != null) {
                            bar.hide();
                        }

                    }

                    @Override
                    public void onStarted(boolean started) {
                        Log.e("ds", "onStarted: " + started);
                        View rootView = MicrophoneActivityFragment.this.getView();
                        if (rootView != null) {
                            Context context = MicrophoneActivityFragment.this.getContext();
                            if (context != null) {
                                if (started) {
                                    View micView = rootView.findViewById(R.id.mic);
                                    ImageView mic = micView instanceof ImageView ? (ImageView) micView : null;
                                    if (mic != null) {
                                        mic.setColorFilter(ContextCompat.getColor(context, R.color.primaryColor));
                                    }

                                    // Starting the bound service makes it a started service, and
                                    // its onStartCommand moves it to the foreground. Because a
                                    // started service outlives its bindings, capture goes on after
                                    // this fragment unbinds in onDestroy.
                                    Intent microphoneServiceIntent = new Intent(context, MicrophoneService.class);
                                    context.startService(microphoneServiceIntent);
                                } else {
                                    // On failure the icon stays untinted, and the error is
                                    // reported through the host's snackbar.
                                    MicrophoneActivityFragment.this.showMessage(R.string.connect_failed, 0);
                                }

                                // The bar is hidden for both outcomes.
                                ContentLoadingProgressBar bar = MicrophoneActivityFragment.this.getProgressBar();
                                if (bar != null) {
                                    bar.hide();
                                }

                            }
                        }
                    }
                };
                service.setListener(listener);
            }

            // Updates the icon right away, since the service may already have been recording
            // before this binding.
            View view = MicrophoneActivityFragment.this.getView();
            if (view != null) {
                MicrophoneActivityFragment.updateMicIcon(MicrophoneActivityFragment.this, view);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("ds", "onServiceDisconnected: ");
            // Only the stored reference is dropped; the listener stays set on the service.
            MicrophoneActivityFragment.this.setMicService(null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds as the fragment is created; onDestroy unbinds to balance it.
        this.bindMicService();
    }

    public final MicrophoneService getMicService() {
        return this.microphoneService;
    }

    public final void setMicService(MicrophoneService service) {
        this.microphoneService = service;
    }

    public final ContentLoadingProgressBar getProgressBar() {
        return this.progressBar;
    }

    /**
     * Called from onDestroyView; it does nothing while the map has never been created.
     */
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    private ContentLoadingProgressBar progressBar;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the bind in onCreate. A service that onStarted has also started keeps running
        // after this unbind.
        this.unbindMicService();
    }
}
