/*
 * Hosts a touch pad screen whose pad, three buttons and scroll bar are built in code, and manages
 * a user-chosen list of widget layouts shown beside it. On creation a background task reads the
 * saved selection (or every bundled widget when none is saved) into widgetLayouts and tells the
 * toolbar's widget list adapter about the new rows. addWidget and removeWidget edit that same
 * list, notify the adapter at the matching position and write the selection back to the activity's
 * preferences. Other methods swap fragments inside the widget container and the toolbar to show a
 * widget player or the widget editor, and to restore the list afterwards.
 */
package com.zenrimex.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrimex.controls.ButtonControl;
import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.LayoutFileInfo;
import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.ScrollBarView;
import com.zenrimex.controls.TouchPad;
import com.zenrimex.input.TrackPadInput;
import com.zenrimex.ui.MToolbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public final class TouchPadFragment extends Fragment {
    public final void removeWidget(Activity activity, LayoutFileInfo layoutInfo) {
        // The match goes through findWidget, so the caller's object need not be the stored
        // instance; only an entry equal by file or by asset name is removed.
        LayoutFileInfo current = this.findWidget(layoutInfo);
        if (current != null) {
            List<LayoutFileInfo> layouts = this.widgetLayouts;
            // widgetLayouts is null until the load task has finished, and in that case the call
            // does nothing at all.
            if (layouts != null) {
                // The position is taken before removal so that notifyItemRemoved reports the row
                // the item occupied, e.g. removing the third entry reports index 2.
                int index = layouts.indexOf(current);
                List<LayoutFileInfo> currentLayouts = this.widgetLayouts;
                if (currentLayouts != null) {
                    currentLayouts.remove(current);
                }

                // The adapter is only reachable when the widget list fragment is present in the
                // toolbar; without it the list still changes and is still saved.
                WidgetContainerFragment container = WidgetContainerFragment.Companion.findInstance(this);
                if (container != null) {
                    WidgetContainerFragment.WidgetListAdapter adapter = container.getWidgetAdapter();
                    if (adapter != null) {
                        adapter.notifyItemRemoved(index);
                    }
                }

                this.saveSelectedWidgets(activity);
            }
        }
    }

    public final List<LayoutFileInfo> getWidgetLayouts() {
        return this.widgetLayouts;
    }

    public final float getSensitivity() {
        return this.sensitivity;
    }

    public final void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public final void setWidgetLayouts(List<LayoutFileInfo> widgetLayouts) {
        this.widgetLayouts = widgetLayouts;
    }

    public final TouchPad getTouchPad() {
        return this.touchPad;
    }

    // Stores the file path, or else the asset name, of every selected widget.
    private final void saveSelectedWidgets(Activity activity) {
        // Each entry is stored as its file path when it has a file, or as its asset name
        // otherwise; entries with neither are dropped from the saved list. The loader reads the
        // paths back in the same order and opens each from disk when a file exists there, or as an
        // asset otherwise.
        List<LayoutFileInfo> layouts = this.widgetLayouts;
        if (layouts != null) {
            ArrayList<String> widgetFiles = new ArrayList<>();

            for (LayoutFileInfo it : layouts) {
                String path;
                if (it.getFile() != null) {
                    File file = it.getFile();
                    if (file == null) {
                        continue;
                    }

                    path = file.getAbsolutePath();
                    if (path == null) {
                        continue;
                    }
                } else {
                    path = it.getAssetName();
                    if (path == null) {
                        continue;
                    }
                }

                widgetFiles.add(path);
            }

            // This is the activity's own preference store (mode 0), not the default shared
            // preferences read in onCreateView, and the loader reads the key "selectedWidgets"
            // from the same store. apply writes it to disk in the background.
            SharedPreferences.Editor editor = activity.getPreferences(0).edit();
            editor.putString("selectedWidgets", new JSONArray(widgetFiles).toString());
            editor.apply();
            Log.e("ds", "updateSelectedWidgets: " + widgetFiles);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.touchpad_fragment, container, false);
        FragmentActivity activity = this.getActivity();
        if (activity != null) {
            MRatioLayout touchPadContainer = (MRatioLayout) rootView.findViewById(R.id.touch_pad);
            // A new pad is built on every onCreateView, so the field always points at the pad of
            // the current view.
            this.touchPad = new TouchPad(activity, 0.0F, 0.0F, 0.9F, 0.9F);
            TouchPad pad = this.touchPad;
            if (pad != null) {
                pad.setTouchEnabled(true);
                touchPadContainer.addView(pad);
            }

            // Each button's two TrackPadInput values differ only in their second argument, and the
            // third argument is 0, 1 and 2 for the left, middle and right buttons. The buttons
            // share the row starting at 0.9; their start values 0, 0.42 and 0.59 with the values
            // 0.41, 0.16 and 0.41 reach exactly 1.0 (0.59 + 0.41).
            ButtonControl leftButton = new ButtonControl(activity, "", 0.0F, 0.9F, 0.41F, 0.1F, new TrackPadInput(0, 0, 0), new TrackPadInput(0, 1, 0));
            leftButton.setBackgroundResource(R.drawable.keyboard_btn);
            leftButton.setHoldTriggerDuration(1000L);
            touchPadContainer.addView(leftButton);
            ButtonControl middleButton = new ButtonControl(activity, "", 0.42F, 0.9F, 0.16F, 0.1F, new TrackPadInput(0, 0, 1), new TrackPadInput(0, 1, 1));
            middleButton.setBackgroundResource(R.drawable.keyboard_btn);
            middleButton.setHoldTriggerDuration(1000L);
            touchPadContainer.addView(middleButton);
            ButtonControl rightButton = new ButtonControl(activity, "", 0.59F, 0.9F, 0.41F, 0.1F, new TrackPadInput(0, 0, 2), new TrackPadInput(0, 1, 2));
            rightButton.setBackgroundResource(R.drawable.keyboard_btn);
            rightButton.setHoldTriggerDuration(1000L);
            touchPadContainer.addView(rightButton);
            // The scroll bar starts at 0.9, where the pad's 0.9 value ends, and takes the
            // remaining 0.1.
            touchPadContainer.addView(new ScrollBarView(activity, 0.9F, 0.0F, 0.1F, 0.9F));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            ControlView.Companion.setVibration(activity, preferences.getBoolean("key_vibrate", true));
            // Only VIP users get the stored sensitivity; everyone else is held at 1.2, the same
            // value the field starts with.
            if (Config.INSTANCE.isVIP(this.getContext())) {
                this.sensitivity = preferences.getFloat("Track pad Sensitivity", 1.2F);
            } else {
                this.sensitivity = 1.2F;
            }

            TouchPad currentPad = this.touchPad;
            if (currentPad != null) {
                currentPad.setSensitivity(this.sensitivity);
            }

            MToolbar toolbar = (MToolbar) activity.findViewById(R.id.toolbar);
            if (toolbar != null) {
                // The toolbar shows the widget list under the tag "tp_tb_frg"; resetToolbar puts
                // the same kind of fragment back under that tag.
                toolbar.replaceFragment(activity, WidgetContainerFragment.Companion.newInstance(), "tp_tb_frg");
            }
        }

        return rootView;
    }

    public void clearCache() {
        HashMap cache = this.cache;
        if (cache != null) {
            cache.clear();
        }
    }

    public final void clearWidgetContainer() {
        // Removes the widget player that showWidgetContainer added under "widget_container_fg"; if
        // nothing is found under that tag, or it is not a player, nothing changes.
        FragmentManager fragmentManager = this.getFragmentManager();
        Fragment found;
        if (fragmentManager != null) {
            found = fragmentManager.findFragmentByTag("widget_container_fg");
        } else {
            found = null;
        }

        WidgetPlayerFragment containerFragment = found instanceof WidgetPlayerFragment ? (WidgetPlayerFragment) found : null;
        if (containerFragment != null) {
            FragmentManager optFm = this.getFragmentManager();
            if (optFm != null) {
                FragmentTransaction optTransaction = optFm.beginTransaction();
                if (optTransaction != null) {
                    FragmentTransaction optRemoveTransaction = optTransaction.remove(containerFragment);
                    if (optRemoveTransaction != null) {
                        optRemoveTransaction.commit();
                    }
                }
            }
        }
    }

    public final void showWidgetContainer(LayoutFileInfo layoutInfo) {
        // The player is sized from this fragment's current view height, so nothing is shown while
        // there is no view, before onCreateView or after onDestroyView.
        View it = this.getView();
        if (it != null) {
            WidgetPlayerFragment containerFragment = WidgetPlayerFragment.factory.newInstance(it.getHeight(), layoutInfo);
            if (containerFragment != null) {
                FragmentManager optFm = this.getFragmentManager();
                if (optFm != null) {
                    FragmentTransaction optTransaction = optFm.beginTransaction();
                    if (optTransaction != null) {
                        // replace swaps out whatever sits in the widget container, including an
                        // open widget editor.
                        FragmentTransaction optReplaceTransaction = optTransaction.replace(R.id.widget_container, containerFragment, "widget_container_fg");
                        if (optReplaceTransaction != null) {
                            optReplaceTransaction.commit();
                        }
                    }
                }
            }
        }
    }

    public final void showWidgetEditor(Activity activity, LayoutFileInfo layoutInfo) {
        FragmentManager fragmentManager = this.getFragmentManager();
        if (fragmentManager != null) {
            View it = this.getView();
            if (it != null) {
                // An editor already registered under its tag is reused rather than recreated, so
                // its state survives switching back to it.
                Fragment found = fragmentManager.findFragmentByTag("widget_editor_fragment");
                WidgetEditorFragment existing = found instanceof WidgetEditorFragment ? (WidgetEditorFragment) found : null;
                WidgetEditorFragment fragment = existing == null ? WidgetEditorFragment.factory.newInstance(it.getHeight()) : existing;
                // Putting the editor in the same container as the player displaces any playing
                // widget.
                fragmentManager.beginTransaction().replace(R.id.widget_container, fragment, "widget_editor_fragment").commit();
                FragmentActivity hostActivity = activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
                if (hostActivity != null) {
                    MToolbar toolbar = (MToolbar) hostActivity.findViewById(R.id.toolbar);
                    // The toolbar switches to the editor's toolbar bound to this layout;
                    // resetToolbar undoes this swap.
                    toolbar.replaceFragment(hostActivity, WidgetEditorToolbarFragment.factory.newInstance(layoutInfo), "widget_editor_toolbar_fg");
                }
            }
        }
    }

    public final void resetToolbar(Activity activity) {
        FragmentManager fragmentManager = this.getFragmentManager();
        Fragment found;
        if (fragmentManager != null) {
            found = fragmentManager.findFragmentByTag("widget_editor_fragment");
        } else {
            found = null;
        }

        // Closing the editor comes first, then the toolbar is given back its widget list,
        // reversing showWidgetEditor.
        WidgetEditorFragment editorFragment = found instanceof WidgetEditorFragment ? (WidgetEditorFragment) found : null;
        if (editorFragment != null) {
            FragmentManager optFm = this.getFragmentManager();
            if (optFm != null) {
                FragmentTransaction optTransaction = optFm.beginTransaction();
                if (optTransaction != null) {
                    FragmentTransaction optRemoveTransaction = optTransaction.remove(editorFragment);
                    if (optRemoveTransaction != null) {
                        optRemoveTransaction.commit();
                    }
                }
            }
        }

        FragmentActivity hostActivity = activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
        if (hostActivity != null) {
            ((MToolbar) hostActivity.findViewById(R.id.toolbar)).replaceFragment(hostActivity, WidgetContainerFragment.Companion.newInstance(), "tp_tb_frg");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super so the view teardown completes before the cache is emptied.
        this.clearCache();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts before any view exists; until it posts its result, widgetLayouts stays
        // null and addWidget and removeWidget have no effect.
        new TouchPadFragment.LoadWidgetsTask(this).execute(new Void[0]);
        FragmentActivity hostActivity = this.getActivity();
        AppCompatActivity activity = hostActivity instanceof AppCompatActivity ? (AppCompatActivity) hostActivity : null;
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setTitle(R.string.touchpad);
            }
        }
    }

    public final LayoutFileInfo findWidget(LayoutFileInfo layoutInfo) {
        List<LayoutFileInfo> layouts = this.widgetLayouts;
        if (layouts != null) {
            for (LayoutFileInfo it : layouts) {
                // Files are compared only when both sides have one; otherwise the asset names
                // decide, and an entry whose asset name is null never matches.
                if (layoutInfo.getFile() != null && it.getFile() != null) {
                    if (it.getFile().equals(layoutInfo.getFile())) {
                        return it;
                    }
                } else if (it.getAssetName() != null && layoutInfo.getAssetName() != null && it.getAssetName().equals(layoutInfo.getAssetName())) {
                    return it;
                }
            }
        }

        return null;
    }

    public final void addWidget(Activity activity, LayoutFileInfo layoutInfo) {
        // Duplicates, as judged by findWidget, are ignored, so the same widget cannot appear twice
        // in the saved selection.
        if (this.findWidget(layoutInfo) == null) {
            List<LayoutFileInfo> layouts = this.widgetLayouts;
            if (layouts != null) {
                layouts.add(layoutInfo);
            }

            List<LayoutFileInfo> currentLayouts = this.widgetLayouts;
            if (currentLayouts != null) {
                // The new item was appended, so its row is the last index: with three widgets
                // before the call, the adapter is told about index 3.
                int index = currentLayouts.size() - 1;
                WidgetContainerFragment container = WidgetContainerFragment.Companion.findInstance(this);
                if (container != null) {
                    WidgetContainerFragment.WidgetListAdapter adapter = container.getWidgetAdapter();
                    if (adapter != null) {
                        adapter.notifyItemInserted(index);
                    }
                }

                this.saveSelectedWidgets(activity);
            }
        }
    }

    /**
     * Emptied by clearCache when the view is destroyed.
     */
    private HashMap cache;
    private TouchPad touchPad;
    /**
     * Null until LoadWidgetsTask delivers its result on the main thread.
     */
    private List<LayoutFileInfo> widgetLayouts;
    /**
     * Starts at 1.2, the value onCreateView also keeps for users who are not VIP.
     */
    private float sensitivity = 1.2F;
    public static final TouchPadFragment.Companion Companion = new TouchPadFragment.Companion();

    public static final class Companion {
        public final TouchPadFragment newInstance() {
            TouchPadFragment fragment = new TouchPadFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        /**
         * Finds the fragment only if it was added under the tag "touch_pad_fragment" in the given
         * fragment's manager; any other case returns null.
         */
        public final TouchPadFragment findFragment(Fragment fragment) {
            FragmentManager fragmentManager = fragment.getFragmentManager();
            Fragment found;
            if (fragmentManager != null) {
                found = fragmentManager.findFragmentByTag("touch_pad_fragment");
            } else {
                found = null;
            }

            return found instanceof TouchPadFragment ? (TouchPadFragment) found : null;
        }

        private Companion() {
        }
    }

    private static final class LoadWidgetsTask extends AsyncTask {
        // Reads the saved widget selection, or every bundled widget when nothing has been saved yet.
        protected List<LayoutFileInfo> loadWidgets(Void... params) {
            // The fragment is held weakly, so a fragment that is gone when the task runs yields
            // null and nothing is loaded.
            TouchPadFragment touchPadFragment = this.fragmentRef.get();
            if (touchPadFragment != null) {
                FragmentActivity activity = touchPadFragment.getActivity();
                if (activity != null) {
                    ArrayList<LayoutFileInfo> widgetFiles = new ArrayList<>();
                    // A missing key means nothing has been saved yet, which selects the
                    // bundled-widget branch below.
                    String selectedWidgets = activity.getPreferences(0).getString("selectedWidgets", null);

                    try {
                        if (selectedWidgets != null) {
                            ArrayList<String> widgetPaths = new ArrayList<>();
                            JSONArray selectedWidgetsJsonArray = new JSONArray(selectedWidgets);
                            int length = selectedWidgetsJsonArray.length();

                            for (int i = 0; i < length; i++) {
                                Object item = selectedWidgetsJsonArray.get(i);
                                // Entries that are not strings are skipped instead of failing the
                                // whole list.
                                String path = item instanceof String ? (String) item : null;
                                if (path != null) {
                                    widgetPaths.add(path);
                                }
                            }

                            for (String widgetFile : widgetPaths) {
                                try {
                                File file = new File(widgetFile);
                                // A path that exists on disk is read as a file and keeps no asset
                                // name; otherwise it is treated as an asset path such as
                                // "widgets/en/name".
                                if (file.exists()) {
                                    LayoutFileInfo fileInfo = LayoutRepository.instance.readLayoutInfo(activity, file, new FileInputStream(file));
                                    if (fileInfo != null) {
                                        widgetFiles.add(fileInfo);
                                    }
                                    continue;
                                }

                                InputStream inputStream = activity.getAssets().open(widgetFile);
                                LayoutFileInfo widgetInfo = LayoutRepository.instance.readLayoutInfo(activity, null, inputStream);
                                if (widgetInfo != null) {
                                    // Storing the asset name lets saveSelectedWidgets write this
                                    // entry back in a form this loop can open again.
                                    widgetInfo.setAssetName(widgetFile);
                                    widgetFiles.add(widgetInfo);
                                }
                                } catch (Exception e) {
                                    // A widget that cannot be opened is skipped; the rest still load.
                                    e.printStackTrace();
                                }
                            }

                            // Reached after every path has been tried, whether or not each one
                            // opened.
                            Log.e("ds", "load selected widgets: " + widgetPaths);
                        } else {
                            AssetManager assets = activity.getAssets();
                            // The bundled widgets are listed in the order the asset manager
                            // returns them.
                            String[] names = assets.list("widgets/en");
                            if (names != null) {
                                int length = names.length;

                                for (int i = 0; i < length; i++) {
                                    // The full asset path, including the "widgets/en/" folder, is
                                    // kept as the asset name so it can be saved and reopened
                                    // directly.
                                    String f = "widgets/en/" + names[i];
                                    InputStream stream = assets.open(f);
                                    LayoutFileInfo lfi = LayoutRepository.instance.readLayoutInfo(activity, null, stream);
                                    if (lfi != null) {
                                        lfi.setAssetName(f);
                                        widgetFiles.add(lfi);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure here, such as malformed JSON or an unreadable asset in the
                        // default list, ends loading early, but the widgets read so far are still
                        // returned.
                        e.printStackTrace();
                    }

                    return widgetFiles;
                }
            }

            return null;
        }

        protected void onLoaded(List<LayoutFileInfo> widgetLayouts) {
            super.onPostExecute(widgetLayouts);
            TouchPadFragment touchPadFragment = this.fragmentRef.get();
            if (touchPadFragment != null) {
                if (widgetLayouts != null) {
                    // The loaded list replaces any earlier one, and the adapter is told that all
                    // of its rows were inserted from position 0, e.g. five widgets give
                    // notifyItemRangeInserted(0, 5).
                    touchPadFragment.setWidgetLayouts(widgetLayouts);
                    WidgetContainerFragment container = WidgetContainerFragment.Companion.findInstance(touchPadFragment);
                    if (container != null) {
                        WidgetContainerFragment.WidgetListAdapter adapter = container.getWidgetAdapter();
                        if (adapter != null) {
                            adapter.notifyItemRangeInserted(0, widgetLayouts.size());
                        }
                    }
                }
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Runs on a worker thread; the cast lets the raw AsyncTask signature call the typed
            // loader.
            return this.loadWidgets((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs on the main thread, so the list and the adapter are only updated there.
            this.onLoaded((List<LayoutFileInfo>) result);
        }

        public LoadWidgetsTask(TouchPadFragment fragment) {
            super();
            // The weak reference keeps the task from holding the fragment in memory while it is
            // still running.
            this.fragmentRef = new WeakReference<>(fragment);
        }

        private WeakReference<TouchPadFragment> fragmentRef;
    }
}
