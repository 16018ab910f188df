/*
 * Shows a remote camera panel: pan, tilt and zoom buttons, four presets, a microphone toggle, a
 * volume slider and a camera picker. In direct mode each direction button sends a move on press
 * and a stop on release through mCamera. In result mode the touch is only recorded as CameraInput
 * values in downInput and upInput, and the release dismisses the dialog so the caller can read
 * both getters. In direct mode each show starts a chain of background tasks that reads the volume,
 * then the camera count, then each camera name. Each stage is launched from the previous
 * onPostExecute, and all of them share cameraDataList with the spinner adapter.
 */
package com.zenrimex.layout;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrimex.core.R;
import com.zenrimex.devices.CameraData;
import com.zenrimex.input.AudioStreamer;
import com.zenrimex.input.CameraInput;
import com.zenrimex.input.ControlSender;
import com.zenrimex.input.DeviceInput;
import com.zenrimex.input.KeyboardController;

import java.util.ArrayList;
import java.util.List;

public class CameraDialog extends Dialog {

    /**
     * Carries every pan, tilt, zoom and preset command, and the camera count, name and selection
     * queries made by this dialog.
     */
    KeyboardController mCamera = new KeyboardController();
    /**
     * Used here only for the microphone toggle.
     */
    ControlSender mHelper = new ControlSender();
    /**
     * Source and sink for the volume: read once per show by GetVolumeAsyncTask and written when
     * the user drags the slider.
     */
    AudioStreamer audio = new AudioStreamer();
    /**
     * Filled on the UI thread by GetDeviceCountAsyncTask, then walked on a background thread by
     * GetDeviceNamesAsyncTask, which overwrites friendlyName in place; the adapter reads it for
     * every row.
     */
    List<CameraData> cameraDataList = new ArrayList<CameraData>();
    /**
     * Stays null in result mode. Only direct mode creates it, and only direct mode installs the
     * show listener whose task chain calls notifyDataSetChanged on it.
     */
    CameraSpinnerAdapter cameraSpinnerAdapter;

    /**
     * Both stay null until a touch in result mode: downInput is set on press, and upInput on
     * release just before the dialog closes.
     */
    private DeviceInput downInput = null;
    private DeviceInput upInput = null;
    /**
     * Every direction listener reads this at touch time, so a later setForResult changes what the
     * buttons do. The spinner and show listener, however, are decided once in the constructor.
     */
    private boolean forResult = false;

    public DeviceInput getDownInput() {
        return downInput;
    }

    public DeviceInput getUpInput() {
        return upInput;
    }

    public void setForResult(boolean forResult) {
        this.forResult = forResult;
    }

    /**
     * isForResult is stored before the listeners and the spinner branch below, since the
     * constructor itself branches on it.
     */
    public CameraDialog(Context context, int theme, boolean isForResult) {
        super(context, theme);
        setForResult(isForResult);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.camera_uac_dlg, null);
        // The CameraInput arguments encode the same move as the direct-mode call. The second
        // argument picks the axis (2 zoom, 1 tilt, 0 pan, matching which mCamera method the other
        // branch calls). The third is the direction byte: 1 or -1 on press, 0 on release.
        layout.findViewById(R.id.zoom_in).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean back = false;
                // POINTER_UP and CANCEL count as a release too, so the camera is stopped, or the
                // result recorded, even when the gesture is cancelled or another pointer lifts.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        back = true;
                        if (forResult) {
                            upInput = new CameraInput(0, 2, 0);
                            // One press and release captures a full pair and closes the dialog;
                            // downInput keeps the value set by the matching ACTION_DOWN.
                            dismiss();
                        } else {
                            mCamera.zoom((byte) 0);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        back = true;
                        if (forResult) {
                            downInput = new CameraInput(0, 2, 1);
                        } else {
                            mCamera.zoom((byte) 1);
                        }
                        break;

                }
                // Returning true consumes the handled actions so the view's own touch handling
                // does not also run; any other action returns false.
                return back;
            }
        });

        // Mirror of zoom_in, with direction -1 on press.
        layout.findViewById(R.id.zoom_out).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean back = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        back = true;
                        if (forResult) {
                            upInput = new CameraInput(0, 2, 0);
                            dismiss();
                        } else {
                            mCamera.zoom((byte) 0);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        back = true;
                        if (forResult) {
                            downInput = new CameraInput(0, 2, -1);
                        } else {
                            mCamera.zoom((byte) -1);
                        }
                        break;

                }
                return back;
            }
        });

        // Tilt axis: up presses with direction 1, the down button below with -1, and release sends
        // 0 for both.
        layout.findViewById(R.id.up).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean back = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        back = true;
                        if (forResult) {
                            upInput = new CameraInput(0, 1, 0);
                            dismiss();
                        } else {
                            mCamera.tilt((byte) 0);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        back = true;
                        if (forResult) {
                            downInput = new CameraInput(0, 1, 1);
                        } else {
                            mCamera.tilt((byte) 1);
                        }
                        break;

                }
                return back;
            }
        });

        layout.findViewById(R.id.down).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean back = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        back = true;
                        if (forResult) {
                            upInput = new CameraInput(0, 1, 0);
                            dismiss();
                        } else {
                            mCamera.tilt((byte) 0);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        back = true;
                        if (forResult) {
                            downInput = new CameraInput(0, 1, -1);
                        } else {
                            mCamera.tilt((byte) -1);
                        }
                        break;

                }
                return back;
            }
        });

        // Pan axis: left presses with direction 1, right with -1.
        layout.findViewById(R.id.left).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean back = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        back = true;
                        if (forResult) {
                            upInput = new CameraInput(0, 0, 0);
                            dismiss();
                        } else {
                            mCamera.pan((byte) 0);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        back = true;
                        if (forResult) {
                            downInput = new CameraInput(0, 0, 1);
                        } else {
                            mCamera.pan((byte) 1);
                        }
                        break;

                }
                return back;
            }
        });

        layout.findViewById(R.id.right).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean back = false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        back = true;
                        if (forResult) {
                            upInput = new CameraInput(0, 0, 0);
                            dismiss();
                        } else {
                            mCamera.pan((byte) 0);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        back = true;
                        if (forResult) {
                            downInput = new CameraInput(0, 0, -1);
                        } else {
                            mCamera.pan((byte) -1);
                        }
                        break;

                }
                return back;
            }
        });


        // Acts in both modes; the click is never recorded into downInput or upInput.
        layout.findViewById(R.id.mic_toggle).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHelper.toggleMicrophone();
                    }
                }
        );


        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.volume_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The float cast comes before the division, so progress 50 gives 0.5 rather
                    // than integer 0. The fromUser check keeps the programmatic setProgress in
                    // GetVolumeAsyncTask from writing the value straight back.
                    audio.setVolume((float) progress / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        Spinner cameraSpinner = (Spinner) layout.findViewById(R.id.camera_spinner);

        // Result mode has no picker, so the adapter, selection listener and show-time device
        // queries are set up only here.
        if (!forResult) {
            cameraSpinnerAdapter = new CameraSpinnerAdapter(context);
            cameraSpinner.setAdapter(cameraSpinnerAdapter);
            cameraSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes cameraDataList, whose entry i stands for device index
                    // i, so it is passed straight through as the camera id.
                    new SetDesiredCameraIDAsyncTask().execute(position);
                    Log.e("dsa", "onItemSelected: " + position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Runs on every show, so reopening the dialog refreshes the volume and rebuilds the
            // camera list.
            setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    new GetVolumeAsyncTask().execute();
                }
            });
        } else {
            cameraSpinner.setVisibility(View.GONE);
        }

        Button preset_0 = (Button) layout.findViewById(R.id.preset_0);
        // Labels count from 1 while the index passed to mCamera counts from 0, so preset_0 is
        // labelled with 1 and loads or saves preset 0.
        preset_0.setText(getContext().getResources().getText(R.string.preset) + " 1");
        preset_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCamera.loadPreset((byte) 0);
            }
        });
        // Returning true consumes the long press, so saving a preset does not also fire the load
        // click on release.
        preset_0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCamera.savePreset((byte) 0);
                return true;
            }
        });

        Button preset_1 = (Button) layout.findViewById(R.id.preset_1);
        preset_1.setText(getContext().getResources().getText(R.string.preset) + " 2");
        preset_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCamera.loadPreset((byte) 1);
            }
        });
        preset_1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCamera.savePreset((byte) 1);
                return true;
            }
        });

        Button preset_2 = (Button) layout.findViewById(R.id.preset_2);
        preset_2.setText(getContext().getResources().getText(R.string.preset) + " 3");
        preset_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCamera.loadPreset((byte) 2);
            }
        });
        preset_2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCamera.savePreset((byte) 2);
                return true;
            }
        });

        Button preset_3 = (Button) layout.findViewById(R.id.preset_3);
        preset_3.setText(getContext().getResources().getText(R.string.preset) + " 4");
        preset_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCamera.loadPreset((byte) 3);
            }
        });
        preset_3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCamera.savePreset((byte) 3);
                return true;
            }
        });

        // MATCH_PARENT width with WRAP_CONTENT height keeps the panel full-width but only as tall
        // as its content.
        addContentView(layout, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT));
    }

    /**
     * First stage of the show-time chain; its result seeds the slider before the camera queries
     * start.
     */
    class GetVolumeAsyncTask extends AsyncTask<Void, Void, Float> {

        @Override
        protected Float doInBackground(Void... params) {
            // Fallback used if all five reads fail. A negative reading counts as a failure and
            // triggers another try, so reads of -1, -1, 0.4 return 0.4 after three tries.
            float volume = 0.618f;
            boolean ret = false;
            int tryCount = 0;
            while (tryCount < 5 && !ret) {
                tryCount++;
                float getVolume = audio.getVolume();
                if (getVolume >= 0) {
                    volume = getVolume;
                    ret = true;
                }
            }
            return volume;
        }

        @Override
        protected void onPostExecute(Float aFloat) {
            super.onPostExecute(aFloat);
            // If the dialog was dismissed while the read ran, nothing is updated and the rest of
            // the chain is not started.
            if (isShowing()) {
                SeekBar seekBar = (SeekBar) findViewById(R.id.volume_bar);
                // Progress is volume times 100, truncated: 0.4 gives 40. Here setProgress reports
                // fromUser as false, so no setVolume is sent back.
                if (seekBar != null)
                    seekBar.setProgress((int) (aFloat * 100));
                Log.e("ass", "GetVolume: " + aFloat);
                // Started only now, so the count query runs after the volume query rather than
                // alongside it.
                new GetDeviceCountAsyncTask().execute();
            }
        }
    }

    class GetDeviceCountAsyncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Only counts from 0 to 99 are accepted and anything else is retried; after five
            // rejected replies this stays 0 and the list ends up empty.
            int cameraCount = 0;
            boolean ret = false;
            int tryCount = 0;
            while (tryCount < 5 && !ret) {
                tryCount++;
                int count = mCamera.getDeviceValue();
                if (0 <= count && count < 100) {
                    cameraCount = count;
                    ret = true;
                }
            }
            return cameraCount;
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            if (isShowing()) {
                Log.e("ass", "GetDeviceCountAsyncTask: " + count);
                // Cleared first so that a repeated show rebuilds the list rather than appending to
                // it. Each entry gets a placeholder name: the camera_uac string plus its index.
                // For example, count 2 gives entries ending in 0 and 1.
                cameraDataList.clear();
                for (int i = 0; i < count; i++) {
                    cameraDataList.add(new CameraData(CameraDialog.this.getContext().getResources()
                            .getString(R.string.camera_uac)
                            + " "
                            + i, ""));
                }
                // Refreshing now lets the placeholders show before the slower name lookups finish.
                cameraSpinnerAdapter.notifyDataSetChanged();
                new GetDeviceNamesAsyncTask().execute();
            }
        }
    }

    class GetDeviceNamesAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // cameraIndex follows the list position, so entry i asks for device name i.
            int cameraIndex = 0;
            for (CameraData cameraData : cameraDataList) {
                boolean ret = false;
                int tryCount = 0;
                while (tryCount < 5 && !ret) {
                    tryCount++;
                    String friendlyName = mCamera
                            .readDeviceName(cameraIndex);
                    // null means no answer and is retried up to five times. An empty string counts
                    // as an answer but keeps the placeholder, so replies of null then empty stop
                    // after two tries with the name unchanged.
                    if (friendlyName != null) {
                        if (!friendlyName.equals("")) {
                            cameraData.friendlyName = friendlyName;
                            // publishProgress hands the redraw to onProgressUpdate on the UI
                            // thread, once per name found.
                            publishProgress();
                        }
                        ret = true;
                    }
                }
                cameraIndex++;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            cameraSpinnerAdapter.notifyDataSetChanged();
        }
    }

    class SetDesiredCameraIDAsyncTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Polls isEnabled for the chosen index until it returns true or five calls have been made;
         * the outcome is not passed back to the dialog.
         */
        @Override
        protected Void doInBackground(Integer... params) {
            int cameraId = params[0];
            boolean ret = false;
            int tryCount = 0;
            while (tryCount < 5 && !ret) {
                tryCount++;
                boolean status = mCamera.isEnabled(cameraId);
                if (status) {
                    ret = true;
                }
            }
            return null;
        }
    }

    /**
     * Rows come straight from cameraDataList, so the list and its names change on screen only
     * after notifyDataSetChanged.
     */
    class CameraSpinnerAdapter extends BaseAdapter {
        Context context;

        public CameraSpinnerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return cameraDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row when one is offered and inflates popup_listitem otherwise.
         * BaseAdapter's drop-down view delegates here too, so the closed spinner and its open list
         * share this row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.popup_listitem, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.popup_item);
            textView.setText(cameraDataList.get(position).friendlyName);
            return convertView;
        }
    }
}
