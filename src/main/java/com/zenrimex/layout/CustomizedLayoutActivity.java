/*
 * Shows a controller layout full screen and passes hardware key presses to matching on-screen
 * PhysicalButton controls. onCreate picks the layout source. A VIEW intent pointing at an .mlo or
 * .mwl file is copied into the layouts directory under a unique name and read back for its
 * orientation. Any other launch reads the layoutPath, assetName and orientation extras. The file
 * path, or else the asset stream, is loaded into the MRatioLayout, and its PhysicalButton children
 * are collected into keyControls for dispatchKeyEvent. onResume applies the immersive UI flags in
 * two delayed steps through one shared Handler.
 */
package com.zenrimex.layout;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.PhysicalButton;
import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CustomizedLayoutActivity extends ConnectionStatusActivity {
    
    public static final Companion companion = new Companion();
    /**
     * Created lazily by findCachedView; maps a view id to the View found for it.
     */
    private HashMap viewCache;
    /**
     * Filled once in onCreate from the loaded layout's children; dispatchKeyEvent searches it in
     * insertion order, so the first button with a matching key code wins.
     */
    private final ArrayList<PhysicalButton> keyControls = new ArrayList();
    /**
     * First stage of the immersive sequence, kept as a field so scheduleImmersive can remove a
     * pending post of this same instance.
     */
    private final Runnable immersiveTriggerRunnable = new Runnable() {
        @Override
        public final void run() {
            CustomizedLayoutActivity.this.postApplyImmersive();
        }
    };
    private final Handler immersiveHandler = new Handler();
    /**
     * Second stage, posted by postApplyImmersive; it looks up the controls view through the cache
     * rather than holding a reference.
     */
    private final Runnable applyImmersiveRunnable = new Runnable() {
        @Override
        public final void run() {
            MRatioLayout layout = (MRatioLayout)CustomizedLayoutActivity.this.findCachedView(R.id.controls);
            // Sticky immersive fullscreen with hidden navigation bar
            layout.setSystemUiVisibility(4871);
        }
    };
    
    /**
     * Removing before reposting means repeated calls, such as several onResume calls in a row,
     * leave only one pending trigger; with delay 100 the flags are applied about 100 + 300 = 400
     * ms after the call.
     */
    private final void scheduleImmersive(int delay) {
        this.immersiveHandler.removeCallbacks(this.immersiveTriggerRunnable);
        this.immersiveHandler.postDelayed(this.immersiveTriggerRunnable, (long)delay);
    }
    
    private final void postApplyImmersive() {
        this.immersiveHandler.postDelayed(applyImmersiveRunnable, 300);
    }
    
    /**
     * Consumes a key only when a PhysicalButton with the same key code exists and yields inputs
     * for the action: down (0) uses the down inputs and up (1) uses the up inputs. Any other
     * action, or null inputs, falls through to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        PhysicalButton physicalButton = null;
        Iterator iterator = this.keyControls.iterator();
        
        while(iterator.hasNext()) {
            PhysicalButton it = (PhysicalButton)iterator.next();
            if (it.getKeyCode() == event.getKeyCode()) {
                physicalButton = it;
                break;
            }
        }
        if (physicalButton != null) {
            List inputs = null;
            switch(event.getAction()) {
                case 0:
                    inputs = physicalButton.getDownInputs();
                    break;
                case 1:
                    inputs = physicalButton.getUpInputs();
            }
            
            if (inputs != null) {
                physicalButton.mergeRepeatedInputs(inputs);
                // Returning true stops the event here, so the system does not also handle a key
                // that a control has claimed.
                return true;
            }
        }
        
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * A miss stores whatever findViewById returns, including null; since get then returns null
     * again, a later call retries the lookup instead of returning a cached null forever.
     */
    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }
        
        return view;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is created with the fullscreen,
        // no-action-bar style.
        setTheme(R.style.AppTheme_NoActionBar_Fullscreen);
        super.onCreate(savedInstanceState);
        // Keep the screen on
        this.getWindow().setFlags(128, 128);
        String layoutPath = null;
        String assetName = null;

        // The empty default is not "landscape", so a VIEW intent that fails to set an orientation, or
        // a launch without extras, gets portrait.
        String orientation = "";
        Intent launchIntent = this.getIntent();
        String action = launchIntent.getAction();
        launchIntent = this.getIntent();
        Uri data = launchIntent.getData();
        // Only a VIEW intent that carries data takes the install path; every other launch reads
        // its settings from the extras.
        if (action != null && data != null && Intrinsics.areEqual(action, "android.intent.action.VIEW")) {
            File sourceFile = new File(data.getPath());
            String fileExt = FileUtils.instance.getFileExtension(sourceFile);
            // Any extension other than mlo or mwl is rejected with the parse-failed message and
            // the activity closes.
            if (!Intrinsics.areEqual(fileExt, "mlo") && !Intrinsics.areEqual(fileExt, "mwl")) {
                Toast.makeText(this, R.string.layout_file_parse_failed, Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }
            
            boolean isMwl = Intrinsics.areEqual(fileExt, "mwl");
            // A file already sitting in the layouts directory is not installed a second time; the
            // check compares the exact parent path strings.
            if (Intrinsics.areEqual(LayoutRepository.instance.getLayoutsDirectory().getPath(), sourceFile.getParent())) {
                Toast.makeText(this, R.string.layout_already_exists, Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }

            try {
                // Reading the source first means a file that throws while parsing goes to the
                // catch below before any copy is made.
                LayoutFileInfo layoutFileInfo = LayoutRepository.instance.readLayoutInfo(this, sourceFile, new FileInputStream(sourceFile));

                String layoutFileName = FileUtils.instance.getFileNameWithoutExtension(sourceFile);

                String layoutsPath = LayoutRepository.instance.getLayoutsPath();

                // The destination is the layouts path joined with the name that getUniqueFileName
                // returns for the original base name and the matching extension, so an existing
                // layout with the same name is not overwritten by copyFile.
                String uniqueName = layoutsPath + FileUtils.instance.getUniqueFileName(layoutsPath, layoutFileName, isMwl ? "mwl" : "mlo");

                FileUtils.instance.copyFile(sourceFile.getAbsolutePath(), uniqueName);

                File installedFile = new File(uniqueName);
                // Reading again from the installed copy makes the orientation come from the file
                // that will actually be loaded.
                layoutFileInfo = LayoutRepository.instance.readLayoutInfo(this, installedFile, new FileInputStream(installedFile));

                assetName = layoutPath;
                // layoutPath now names the installed copy, so it is loaded from the file and not
                // from an asset.
                layoutPath = uniqueName;
                orientation = layoutFileInfo != null ? layoutFileInfo.getOrientation() : null;

                Toast.makeText(this, R.string.layout_file_install_succeed, Toast.LENGTH_LONG).show();
                // Widget layouts are only installed, not opened
                if (isMwl) {
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.layout_file_parse_failed, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        else {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // Without extras, layoutPath and assetName stay null and nothing is loaded. With
            // extras but no orientation key, the screen is landscape.
            if (extras != null) {
                layoutPath = extras.getString("layoutPath", null);
                assetName = extras.getString("assetName", null);
                orientation = extras.getString("orientation", "landscape");
            }
        }
        
        // Vibration follows the key_vibrate preference and is on when the preference was never
        // set.
        ControlView.Companion.setVibration(this, PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("key_vibrate", true));
        // Only the exact string "landscape" selects landscape (0). Any other value, including null
        // from a layout info without an orientation, selects portrait (1).
        if (Intrinsics.areEqual(orientation, "landscape")) {
            this.setRequestedOrientation(0);
        } else {
            this.setRequestedOrientation(1);
        }

        this.setContentView(R.layout.activity_customized_layout);
        MRatioLayout controllerView = (MRatioLayout)this.findViewById(R.id.controls);

        try {
            // A file path takes priority over an asset name; if both are null the layout stays
            // empty and keyControls ends up empty.
            if (layoutPath != null) {

                controllerView.setLayoutFile(layoutPath);
            } else {
                AssetManager assetManager = this.getAssets();
                String it = assetName;
                if (assetName != null) {

                    InputStream stream = assetManager.open(it);
                    controllerView.setLayoutFile(stream);
                }
            }
            
            // Only direct children are scanned, so a PhysicalButton nested inside a child group is
            // not added to keyControls.
            int childCount = controllerView.getChildCount();
            
            for(int i = 0; i < childCount; ++i) {
                View it = controllerView.getChildAt(i);
                View physicalBtnView = it instanceof PhysicalButton ? it : null;
                PhysicalButton physicalButton = (PhysicalButton)physicalBtnView;
                if (physicalButton != null) {
                    this.keyControls.add(physicalButton);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.layout_file_parse_failed, Toast.LENGTH_LONG).show();
            this.finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Starts clearing the external cache before the superclass tears the activity down.
        FileUtils.instance.clearExternalCacheAsync(this);
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every resume, so immersive mode is reapplied after the activity returns to the
        // foreground.
        this.scheduleImmersive(100);
    }
    
    public static final class Companion {
        private Companion() { }
        
    }
}
