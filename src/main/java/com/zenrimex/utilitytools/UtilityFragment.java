/*
 * Shows a four-column grid of nine fixed tool tiles, three blank tiles, the user's shortcuts and a
 * final add tile, and routes taps on them. UtilityAdapter derives every tile from its position and
 * from the fragment's shortcuts field, which onResume reloads, swaps in and announces to the
 * adapter. A tool tap checks the connection state, running services and platform level, may show
 * an interstitial ad first, and then starts an activity; the projector path also goes through a
 * storage permission request. A shortcut tap sends a launch packet over the current connection,
 * and a long press opens ShortcutEditorDialog, which renames, re-icons or removes the entry, saves
 * the list and notifies the adapter. The dialog finds this fragment again by its fragment manager
 * tag.
 */
package com.zenrimex.utilitytools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrimex.controls.LayoutRepository;
import com.zenrimex.core.IAdsManager;
import com.zenrimex.core.MainActivity;
import com.zenrimex.core.R;
import com.zenrimex.gamecenter.StickyHeaderDecoration;
import com.zenrimex.layout.LayoutBuilder;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.ui.MToolbar;
import com.zenrimex.util.AppUtils;
import com.zenrimex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UtilityFragment extends Fragment {

    /**
     * Static holder of the factory: newInstance builds the fragment and findInstance looks it up
     * again by tag from a nested dialog.
     */
    public static final UtilityFragmentFactory Companion = new UtilityFragmentFactory(null);
    private HashMap viewCache;
    private RecyclerView recyclerView;
    private UtilityAdapter adapter;
    /**
     * Entries shown from adapter position 12 on. The reference itself is replaced by setShortcuts
     * when a load finishes, so the adapter reads the field on each call instead of keeping a copy,
     * and every reader treats null as an empty list.
     */
    private List<ShortcutItem> shortcuts = new ArrayList<ShortcutItem>();

    /**
     * Starts the projector only when storage write permission is already held. Otherwise
     * checkStoragePermission has just asked for it, and onRequestPermissionsResult comes back here
     * once the user grants it. A missing activity is only logged and does not crash the tap.
     */
    private void startProjectorActivity(Activity activity) {
        if (checkStoragePermission(activity)) {
            Intent intent = new Intent(activity, MultiProjectorActivity.class);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts a request with
     * code 0 and returns false. When the system says a rationale should be shown, the request
     * waits until the user taps OK in an explanation dialog, and dismissing that dialog any other
     * way makes no request. Asking through the fragment rather than the activity sends the answer
     * to this fragment's onRequestPermissionsResult.
     */
    private boolean checkStoragePermission(Activity activity) {
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is not
        // held yet.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if ((ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE"))) {
                new AlertDialog.Builder(activity).setTitle(R.string.info).setMessage(R.string.projector_permission_request).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        UtilityFragment.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
                    }
                }).create().show();
            } else {
                // No rationale is needed, so the system prompt appears at once, with the same
                // request code 0 as the dialog path.
                requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_utility_tools, container, false);
        Context context = getContext();
        // Without a context nothing is wired and the bare layout is returned. The adapter then
        // stays null, which the shortcut loader and the editor dialog both check before notifying.
        if (context != null) {
            recyclerView = ((RecyclerView) rootView.findViewById(R.id.utilities));
            if (recyclerView != null) {
                // Four columns mean the twelve tool slots fill exactly three rows, so the shortcut
                // section always starts on a fresh row under its own header.
                recyclerView.setLayoutManager( new GridLayoutManager(context, 4));
                recyclerView.addItemDecoration( new StickyHeaderDecoration(context, new StickyHeaderDecoration.HeaderCallback() {
                    @Override
                    public final int getSectionIndex(int position) {
                        // Positions 0-11, tools and blank slots, form section 0. Everything from
                        // 12 on, including the add tile, forms section 1.
                        return position < 12 ? 0 : 1;
                    }

                    @Override
                    public final int getSectionSpan(int position) {
                        // Gives the offset inside the section: position 5 gives 5, and position 14
                        // gives 14 - 9 - 3 = 2.
                        return position >= 12 ? position - 9 - 3 : position;
                    }

                    @Override
                    public final String getSectionTitle(int position) {
                        String s;
                        if (position < 12) {
                            // Titles come from resources on each call, so they follow the current
                            // locale.
                            s = getResources().getString(R.string.tools);
                        } else {
                            s = getResources().getString(R.string.shortcuts);
                        }

                        return s;
                    }
                }));
            }

            // The adapter is an inner class, so it reads this fragment's shortcuts and
            // recyclerView fields directly rather than holding its own data.
            adapter = new UtilityFragment.UtilityAdapter();
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
            }
        }

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FragmentActivity activity;

        // Code 0 is the only request code this fragment uses, and it comes from
        // checkStoragePermission.
        if (requestCode == 0) {
            // The first operand is 1 exactly when grantResults is non-empty. The test therefore
            // reads: at least one result, and the first one is granted (0). An empty array goes to
            // the failure branch.
            if (((grantResults.length == 0 ? 1 : 0) ^ 1) != 0 && grantResults[0] == 0) {
                activity = getActivity();
                if (activity != null) {
                    // Calling startProjectorActivity again re-checks the permission, which now
                    // passes, and opens the projector.
                    startProjectorActivity(activity);
                }
            } else {
                activity = getActivity();
                // Snackbars are shown through MainActivity; under any other host activity the
                // failure message is skipped without error.
                if (!(activity instanceof MainActivity)) {
                    activity = null;
                }

                MainActivity mainActivity = (MainActivity) activity;
                if (mainActivity != null) {
                    mainActivity.showSnackbar(R.string.projector_permission_request_failed, 0);
                }
            }
        }

    }

    /**
     * Only replaces the reference and does not notify the adapter. The caller must announce the
     * change, as the load listener in onResume does.
     */
    public final void setShortcuts(List<ShortcutItem> shortcuts) {
        this.shortcuts = shortcuts;
    }

    public void clearViewCache() {
        HashMap cache = viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MToolbar toolbar = null;
        // The toolbar is looked up in the activity's view tree, so it only exists once the
        // activity has set its content view.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            toolbar = (MToolbar) activity.findViewById(R.id.toolbar);
        }

        activity = getActivity();
        if (activity != null) {
            if (toolbar != null) {
                // Hands a new ToolbarFragment to the activity's MToolbar under the tag
                // ut_toolbar_fg. This happens on every onCreate, including after the fragment is
                // re-created.
                toolbar.replaceFragment(activity, UtilityFragment.ToolbarFragment.Companion.newInstance(), "ut_toolbar_fg");
            }
        }
    }

    public final RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Null until onCreateView has run with a context; callers null-check it.
     */
    public final UtilityAdapter getAdapter() {
        return adapter;
    }

    public final List<ShortcutItem> getShortcuts() {
        return shortcuts;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Starts a ShortcutLoadTask on every resume. Its listener swaps the loaded list in and
     * notifies the adapter, so the grid shows changes made while another screen was in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context != null) {
            new ShortcutItem.ShortcutLoadTask(context, new ShortcutItem.ShortcutLoadListener() {
                @Override
                public void onShortcutsLoaded(List<ShortcutItem> shortcutList) {
                    List<ShortcutItem> oldList = UtilityFragment.this.getShortcuts();
                    // Size before the swap; a null old list counts as 0.
                    int list = oldList != null ? oldList.size() : 0;
                    int i = shortcutList.size();
                    UtilityFragment.this.setShortcuts(shortcutList);
                    // Growth is announced as an insertion. If the new list is the same length
                    // or shorter, the whole data set is announced as changed.
                    UtilityAdapter utilityAdapter = UtilityFragment.this.getAdapter();
                    if (utilityAdapter != null) {
                        if (i > list) {
                            // Example: with 2 old and 5 new shortcuts, 3 items are inserted at
                            // position 14, which moves the add tile from 14 to 17.
                            utilityAdapter.notifyItemRangeInserted(list + 12, i - list);
                        } else {
                            // A full refresh also covers lists of equal length whose entries were
                            // renamed or reordered.
                            utilityAdapter.notifyDataSetChanged();
                        }
                    }

                }
            }).execute(new Void[0]);
        }

    }

    /**
     * Supplies this screen's toolbar content. It only inflates fragment_utility_toolbar and is
     * created by UtilityFragment.onCreate through its factory.
     */
    public static final class ToolbarFragment extends Fragment {

        public static final UtilityFragment.ToolbarFragment.ToolbarFragmentFactory Companion = new UtilityFragment.ToolbarFragment.ToolbarFragmentFactory(null);
        private HashMap viewCache;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_utility_toolbar, container, false);
        }

        public void clearViewCache() {
            HashMap cache = viewCache;
            if (cache != null) {
                cache.clear();
            }

        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearViewCache();
        }

        public static final class ToolbarFragmentFactory {
            private ToolbarFragmentFactory() {
            }

            /**
             * Public constructor that ignores its marker argument and delegates to the private
             * one; it is used to build the static Companion field.
             */
            public ToolbarFragmentFactory(DefaultConstructorMarker consDefaultMarker) {
                this();
            }

            /**
             * Each call returns a fresh fragment with an empty arguments bundle.
             */
            public final UtilityFragment.ToolbarFragment newInstance() {
                Bundle args = new Bundle();
                UtilityFragment.ToolbarFragment fragment = new UtilityFragment.ToolbarFragment();
                fragment.setArguments(args);
                return fragment;
            }
        }
    }

    // Positions 0-11 hold the built-in tools (9 tools, 3 blank slots); shortcuts follow, then an add tile.
    public final class UtilityAdapter extends RecyclerView.Adapter<UtilityAdapter.UtilityViewHolder> implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Twelve fixed slots, one per shortcut, plus the add tile. With no shortcuts or a null
         * list there are 13 items and the add tile sits at 12. With 3 shortcuts there are 16 items
         * and the add tile sits at 15.
         */
        @Override
        public int getItemCount() {
            List<ShortcutItem> list = shortcuts;
            int count = list != null ? list.size() : 0;
            count += 12;
            return count + 1;
        }

        @Override
        public UtilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every tile uses grid_item and only the binding differs by position, so there is a
            // single view type.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
            // The adapter handles clicks for every tile and resolves the position when the click
            // happens. Listeners therefore stay correct after items are inserted or removed,
            // without rebinding.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            return  new UtilityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UtilityViewHolder holder, int position) {

            // Positions 0-8 each set a fixed icon and title. There is no default branch, so
            // positions from 9 fall through to the checks below.
            switch (position) {
                case 0:
                    holder.getIcon().setImageResource(R.drawable.monitor_with_mouse_cursor);
                    holder.getTitle().setText(R.string.ms_title_remotedesktop);
                    break;
                case 1:
                    holder.getIcon().setImageResource(R.drawable.projector);
                    holder.getTitle().setText(R.string.ms_title_projector);
                    break;
                case 2:
                    holder.getIcon().setImageResource(R.drawable.cable);
                    holder.getTitle().setText(R.string.ms_title_datacable);
                    break;
                case 3:
                    holder.getIcon().setImageResource(R.drawable.file_transfer);
                    holder.getTitle().setText(R.string.my_computer);
                    break;
                case 4:
                    holder.getIcon().setImageResource(R.drawable.power_point);
                    holder.getTitle().setText(R.string.ms_title_ppt);
                    break;
                case 5:
                    holder.getIcon().setImageResource(R.drawable.monitor);
                    holder.getTitle().setText(R.string.task_manager);
                    break;
                case 6:
                    holder.getIcon().setImageResource(R.drawable.blackboard);
                    holder.getTitle().setText(R.string.blackboard);
                    break;
                case 7:
                    holder.getIcon().setImageResource(R.drawable.microphone);
                    holder.getTitle().setText(R.string.microphone);
                    break;
                case 8:
                    holder.getIcon().setImageResource(R.drawable.camera);
                    holder.getTitle().setText(R.string.camera_uvc);
            }

            if (position >= 9) {
                String newText;
                if (position < 12) {
                    // Blank slots 9-11 clear both icon and title so that a recycled holder does
                    // not keep an earlier tool's or shortcut's content.
                    holder.getIcon().setImageDrawable(null);
                    newText = "";
                    holder.getTitle().setText(newText);
                } else {
                    List<ShortcutItem> shortcutItems = shortcuts;
                    // With no list there is nothing to bind at position 12 or later, and the
                    // holder keeps whatever it showed before.
                    if (shortcutItems == null) {
                        return;
                    }

                    // Index into the shortcut list, so position 14 maps to entry 2. The index
                    // equal to the list size is the add tile.
                    int realPos = position - 9 - 3;
                    int size = shortcutItems.size();
                    if (realPos != size) {
                        ShortcutItem shortcutItem = shortcutItems.get(realPos);
                        // getArguments holds the path of the shortcut's icon image, which the
                        // editor dialog sets to a saved thumbnail. An empty value means there is
                        // no custom icon.
                        newText = shortcutItem.getArguments();
                        boolean pathEmpty;
                        if (newText.length() == 0) {
                            pathEmpty =  true;
                        } else {
                            pathEmpty = false;
                        }

                        if (!pathEmpty ) {
                            String iconPath = shortcutItem.getArguments();
                            // Decoded on the calling thread at each bind. A missing or undecodable
                            // file returns null and falls back to the generic launch icon.
                            Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
                            if (bitmap != null) {
                                holder.getIcon().setImageBitmap(bitmap);
                            } else {
                                holder.getIcon().setImageResource(R.drawable.ic_launch_white_24px);
                            }
                        } else {
                            holder.getIcon().setImageResource(R.drawable.ic_launch_white_24px);
                        }

                        // The shortcut's name becomes the tile title; the add tile below gets an
                        // icon but no title.
                        newText = shortcutItem.getName();
                        holder.getTitle().setText(newText);
                    } else {
                        holder.getIcon().setImageResource(R.drawable.ic_add_white_36px);
                        newText = "";
                        holder.getTitle().setText(newText);
                    }
                }
            }
        }

        /**
         * Resolves the tapped tile's adapter position and dispatches it: positions 0-8 go to their
         * tool checks in the switch, and positions from 12 go to the shortcut code after it. Blank
         * slots 9-11 do nothing. So does a view that is no longer attached, for which
         * getChildAdapterPosition returns RecyclerView.NO_POSITION (-1).
         */
        @Override
        public void onClick(View v) {
            RecyclerView view = getRecyclerView();
            if (view == null) {
                return;
            }

            final int position = view.getChildAdapterPosition(v);
            // Each branch below narrows activity to MainActivity before use. Under any other host,
            // the snackbar, shake or launch is skipped without error.
            FragmentActivity activity = getActivity();
            switch (position) {
                case 0:
                    // Case 0 is refused when the connection type is 2 or when there is no
                    // connection. On API 21 and later it also needs both VideoProjectorService and
                    // ScreenProjectorService to be stopped. It then shows an interstitial ad if an
                    // ads manager exists and starts ScreenReceiverActivity when the ad closes, or
                    // starts it straight away when there is no ads manager.
                    if (ConnectionMaintainService.Companion.getConnectionType() == 2) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.fucntion_not_support_bth, 0);
                        }
                    } else if (!ConnectionMaintainService.Companion.isConnected()) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.shakeNoConnectionView();
                        }
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        if (!VideoProjectorService.Companion.isRunning() && !ScreenProjectorService.Companion.isRunning()) {
                            activity = getActivity();
                            if (!(activity instanceof MainActivity)) {
                                activity = null;
                            }

                            MainActivity mainActivity = (MainActivity) activity;
                            if (mainActivity != null) {
                                MainActivity it = mainActivity;
                                IAdsManager adsManager = it.getAdsManager();
                                if (adsManager != null) {
                                    // The activity starts from the ad's close callback, so the
                                    // tool opens only after the ad is dismissed. startActivity
                                    // there belongs to the fragment, which needs to still be
                                    // attached when the ad closes.
                                    adsManager.showInterstitialAd(it, new IAdsManager.InterstitialListener() {
                                        @Override
                                        public void onClose() {
                                            Intent intent = new Intent(UtilityFragment.this.getActivity(), ScreenReceiverActivity.class);
                                            try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    Intent intent = new Intent(UtilityFragment.this.getActivity(), ScreenReceiverActivity.class);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            if (!(activity instanceof MainActivity)) {
                                activity = null;
                            }

                            MainActivity mainActivity = (MainActivity) activity;
                            if (mainActivity != null) {
                                mainActivity.showSnackbar(R.string.projector_remote, 0);
                            }
                        }
                    } else {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.requires_android_l, 0);
                        }
                    }
                    break;
                case 1:
                    // Case 1 does not require a connection. It is refused for connection type 2 or
                    // while FTPServerService runs. Otherwise the ad is shown only when an ads
                    // manager exists and the connection is up, and the projector always opens
                    // through startProjectorActivity with its permission check.
                    if (ConnectionMaintainService.Companion.getConnectionType() == 2) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.fucntion_not_support_bth, 0);
                        }
                    } else if (FTPServerService.Companion.isRunning()) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.projector_datacable, 0);
                        }
                    } else {
                        activity = getActivity();
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            // Declared final so the anonymous ad callback can capture it.
                            final MainActivity it = mainActivity;
                            IAdsManager adsManager = it.getAdsManager();
                            if (adsManager != null) {
                                if (ConnectionMaintainService.Companion.isConnected()) {
                                    adsManager.showInterstitialAd(it, new IAdsManager.InterstitialListener() {
                                        @Override
                                        public void onClose() {
                                            UtilityFragment.this.startProjectorActivity(it);
                                        }
                                    });
                                    // This break leaves the whole switch and skips the direct
                                    // launch below, so the projector opens only from onClose.
                                    break;
                                }
                            }

                            // Reached when there is no ads manager or no connection; the projector
                            // then opens without an ad.
                            UtilityFragment.this.startProjectorActivity(it);
                        }
                    }
                    break;
                case 2:
                    // Case 2 mirrors case 1 with DataCable as the target, but it is refused while
                    // VideoProjectorService runs instead of FTPServerService.
                    if (ConnectionMaintainService.Companion.getConnectionType() == 2) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.fucntion_not_support_bth, 0);
                        }
                    } else if (VideoProjectorService.Companion.isRunning()) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.projector_datacable, 0);
                        }
                    } else {
                        activity = getActivity();
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            MainActivity it = mainActivity;
                            IAdsManager adsManager = it.getAdsManager();
                            if (adsManager != null) {
                                if (ConnectionMaintainService.Companion.isConnected()) {
                                    adsManager.showInterstitialAd(it, new IAdsManager.InterstitialListener() {
                                        @Override
                                        public void onClose() {
                                            Intent intent = new Intent(UtilityFragment.this.getActivity(), DataCable.class);
                                            try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    // Leaves the switch so that DataCable starts only after the ad
                                    // closes.
                                    break;
                                }
                            }

                            // Reached without an ads manager or without a connection, so DataCable
                            // opens directly.
                            Intent intent = new Intent(UtilityFragment.this.getActivity(), DataCable.class);

                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 3:
                    // Cases 3 and 4 skip the connection-type check and need only a live
                    // connection. They then open MyComputer or PPTSelectorActivity, after an ad
                    // whenever an ads manager exists.
                    if (!ConnectionMaintainService.Companion.isConnected()) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.shakeNoConnectionView();
                        }
                    } else {
                        activity = getActivity();
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            MainActivity it = mainActivity;
                            IAdsManager adsManager = it.getAdsManager();
                            if (adsManager != null) {
                                adsManager.showInterstitialAd(it, new IAdsManager.InterstitialListener() {
                                    @Override
                                    public void onClose() {
                                        Intent intent = new Intent(UtilityFragment.this.getActivity(), MyComputer.class);

                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            } else {
                                Intent intent = new Intent(UtilityFragment.this.getActivity(), MyComputer.class);

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    // Same flow as case 3, with PPTSelectorActivity as the target.
                    if (!ConnectionMaintainService.Companion.isConnected()) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.shakeNoConnectionView();
                        }
                    } else {
                        activity = getActivity();
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            MainActivity it = mainActivity;
                            IAdsManager adsManager = it.getAdsManager();
                            if (adsManager != null) {
                                adsManager.showInterstitialAd(it, new IAdsManager.InterstitialListener() {
                                    @Override
                                    public void onClose() {
                                        Intent intent = new Intent(UtilityFragment.this.getActivity(), PPTSelectorActivity.class);

                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            } else {
                                Intent intent = new Intent(UtilityFragment.this.getActivity(), PPTSelectorActivity.class);

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    // Cases 5 and 7 refuse connection type 2 and require a connection. They then
                    // open TaskManagerActivity or MicrophoneActivity, after an ad when an ads
                    // manager exists.
                    if (ConnectionMaintainService.Companion.getConnectionType() == 2) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.fucntion_not_support_bth, 0);
                        }
                    } else if (!ConnectionMaintainService.Companion.isConnected()) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.shakeNoConnectionView();
                        }
                    } else {
                        activity = getActivity();
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            MainActivity it = mainActivity;
                            IAdsManager adsManager = it.getAdsManager();
                            if (adsManager != null) {
                                adsManager.showInterstitialAd(it, new IAdsManager.InterstitialListener() {
                                    @Override
                                    public void onClose() {
                                        Intent intent = new Intent(UtilityFragment.this.getActivity(), TaskManagerActivity.class);

                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            } else {
                                Intent intent = new Intent(UtilityFragment.this.getActivity(), TaskManagerActivity.class);

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    // Case 6 follows case 0's checks exactly but opens ScreenReceiverActivity with
                    // the boolean extra launchPaintBoard set to true.
                    if (ConnectionMaintainService.Companion.getConnectionType() == 2) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.fucntion_not_support_bth, 0);
                        }
                    } else if (!ConnectionMaintainService.Companion.isConnected()) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.shakeNoConnectionView();
                        }
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        if (!VideoProjectorService.Companion.isRunning() && !ScreenProjectorService.Companion.isRunning()) {
                            activity = getActivity();
                            if (!(activity instanceof MainActivity)) {
                                activity = null;
                            }

                            MainActivity mainActivity = (MainActivity) activity;
                            if (mainActivity != null) {
                                MainActivity it = mainActivity;
                                IAdsManager adsManager = it.getAdsManager();
                                if (adsManager != null) {
                                    adsManager.showInterstitialAd(it, new IAdsManager.InterstitialListener() {
                                        @Override
                                        public void onClose() {
                                            Intent intent = new Intent(UtilityFragment.this.getActivity(), ScreenReceiverActivity.class);
                                            intent.putExtra("launchPaintBoard", true);

                                            try {
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                } else {
                                    Intent intent = new Intent(UtilityFragment.this.getActivity(), ScreenReceiverActivity.class);
                                    intent.putExtra("launchPaintBoard", true);

                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            if (!(activity instanceof MainActivity)) {
                                activity = null;
                            }

                            MainActivity mainActivity = (MainActivity) activity;
                            if (mainActivity != null) {
                                mainActivity.showSnackbar(R.string.projector_remote, 0);
                            }
                        }
                    } else {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.requires_android_l, 0);
                        }

                    }
                    break;
                case 7:
                    // Same flow as case 5, opening MicrophoneActivity.
                    if (ConnectionMaintainService.Companion.getConnectionType() == 2) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.fucntion_not_support_bth, 0);
                        }
                    } else if (!ConnectionMaintainService.Companion.isConnected()) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.shakeNoConnectionView();
                        }
                    } else {
                        activity = getActivity();
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            MainActivity it = mainActivity;
                            IAdsManager adsManager = it.getAdsManager();
                            if (adsManager != null) {
                                adsManager.showInterstitialAd(it, new IAdsManager.InterstitialListener() {
                                    @Override
                                    public void onClose() {
                                        Intent intent = new Intent(UtilityFragment.this.getActivity(), MicrophoneActivity.class);

                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            } else {
                                Intent intent = new Intent(UtilityFragment.this.getActivity(), MicrophoneActivity.class);

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                case 8:
                    // Case 8 refuses connection type 2 and needs a connection and API 21 or later.
                    // Unlike cases 0 and 6, it does not check the projector services before
                    // opening CameraActivity.
                    if (ConnectionMaintainService.Companion.getConnectionType() == 2) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.fucntion_not_support_bth, 0);
                        }
                    } else if (!ConnectionMaintainService.Companion.isConnected()) {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.shakeNoConnectionView();
                        }
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        activity = getActivity();
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            MainActivity it = mainActivity;
                            IAdsManager adsManager = it.getAdsManager();
                            if (adsManager != null) {
                                adsManager.showInterstitialAd(it, new IAdsManager.InterstitialListener() {
                                    @Override
                                    public void onClose() {
                                        Intent intent = new Intent(UtilityFragment.this.getActivity(), CameraActivity.class);

                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });
                            } else {
                                Intent intent = new Intent(UtilityFragment.this.getActivity(), CameraActivity.class);

                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        if (!(activity instanceof MainActivity)) {
                            activity = null;
                        }

                        MainActivity mainActivity = (MainActivity) activity;
                        if (mainActivity != null) {
                            mainActivity.showSnackbar(R.string.requires_android_l, 0);
                        }
                    }

            }

            // This shortcut code runs after the switch for every click; positions below 12 skip it
            // because of the test that follows.
            List<ShortcutItem> shortcutItems = shortcuts;
            int count = shortcutItems != null ? shortcutItems.size() : 0;
            if (position >= 12) {
                // Shortcuts and the add tile both need a live connection; without one, the
                // no-connection view shakes and nothing else happens.
                if (!ConnectionMaintainService.Companion.isConnected()) {
                    if (!(activity instanceof MainActivity)) {
                        activity = null;
                    }

                    MainActivity mainActivity = (MainActivity) activity;
                    if (mainActivity != null) {
                        mainActivity.shakeNoConnectionView();
                    }
                } else {
                    // Adds 9 here and 3 in the test below, 12 in total, which is the number of
                    // fixed slots before the first shortcut.
                    count += 9;
                    // The add tile sits at shortcutCount + 12. For example, with 4 shortcuts it is
                    // at position 16. Tapping it opens the file browser, whose file context menu
                    // adds a file as a shortcut.
                    if (position == count + 3) {
                        Intent intent = new Intent(getActivity(), MyComputer.class);

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The send runs on a new thread so that the connection write stays off the
                        // UI thread. An IOException from it is only logged.
                        Thread launchThread = new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    // The list is read again when the thread runs, and a null list
                                    // sends nothing.
                                    List<ShortcutItem> shortcutList = shortcuts;
                                    if (shortcutList == null) {
                                        return;
                                    }

                                    // The shortcut index is position minus 12. What is sent is the
                                    // shortcut's file path, not its icon path.
                                    String path = shortcutList.get(position - 9 - 3).getFilePath();
                                    // The length field carries this encoded byte count, not the
                                    // number of characters in the path.
                                    byte[] pathBytes = AppUtils.toUtf16WithBom(path);
                                    // Launch request: command byte 36, length at offset 1, then the path bytes.
                                    byte[] packet = new byte[pathBytes.length + 5];
                                    // Five header bytes: the command byte at index 0 and indexes
                                    // 1-4 for the length from writeInt. A 10-byte path therefore
                                    // gives a 15-byte packet with the path at indexes 5-14.
                                    packet[0] = (byte) 36;

                                    AppUtils.writeInt(pathBytes.length, packet, 1);
                                    System.arraycopy(pathBytes, 0, packet, 5, pathBytes.length);
                                    // Without a current connection the packet is dropped with no
                                    // message.
                                    NetworkConnection connection = ConnectionMaintainService.Companion.getCurrentConnection();
                                    if (connection != null) {
                                        connection.write(packet);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        launchThread.start();
                    }
                }
            }
        }

        /**
         * Opens ShortcutEditorDialog for shortcut tiles only and passes the list index, which is
         * position minus 12. The range check excludes tools, blank slots and the add tile at count
         * + 12. The event counts as handled whenever the list exists, even if no dialog opens; it
         * returns false only when the grid or the list is missing.
         */
        @Override
        public boolean onLongClick(View v) {
            RecyclerView view = getRecyclerView();
            if (view != null) {
                int index = view.getChildAdapterPosition(v);
                List<ShortcutItem> shortcutItems = shortcuts;
                if (shortcutItems != null) {
                    int count = shortcutItems.size();
                    if (index >= 12 && index < count + 12) {
                        ShortcutEditorDialog dialog = ShortcutEditorDialog.Companion.newInstance(index - 9 - 3);
                        // getFragmentManager is the manager that holds this fragment, which is
                        // where findInstance later looks for the utility_fragment tag.
                        FragmentManager manager = getFragmentManager();
                        if (manager != null) {
                            dialog.show(manager, "shortcut_editor_dlg");
                        }
                    }
                    return true;
                }
            }
            return false;
        }


        /**
         * Looks up the icon and title views once per inflated item, so binding reuses them instead
         * of searching the view each time.
         */
        public final class UtilityViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView title;

            public UtilityViewHolder(View itemView) {
                super(itemView);
                View iconView;
                iconView = itemView.findViewById(R.id.icon);
                this.icon = (ImageView) iconView;
                iconView = itemView.findViewById(R.id.title);
                this.title = (TextView) iconView;
            }

            public final ImageView getIcon() {
                return this.icon;
            }

            public final TextView getTitle() {
                return this.title;
            }
        }
    }

    /**
     * Edits one shortcut, chosen by its list index in the arguments. It reads and writes the list
     * through the UtilityFragment it finds by tag. A newly picked image stays in memory until Save
     * writes it to disk. It then tells that fragment's adapter which tile changed or was removed,
     * at index + 12.
     */
    public static final class ShortcutEditorDialog extends AppCompatDialogFragment {

        public static final ShortcutEditorDialog.ShortcutEditorFactory Companion = new ShortcutEditorDialog.ShortcutEditorFactory(null);
        /**
         * Index into the shortcut list. It is -1 when the dialog has no arguments, which
         * onCreateView treats as out of range.
         */
        private int position;
        private HashMap viewCache;
        /**
         * Image picked through onActivityResult. It stays null until one is picked, and in that
         * case Save leaves the stored icon path unchanged.
         */
        private Bitmap thumbnail;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.shortcut_property, container, false);
            // Without the utility fragment or its list, the dialog shows the bare layout with no
            // button handlers attached.
            final UtilityFragment instance = UtilityFragment.Companion.findInstance(this);
            if (instance != null) {
                final List<ShortcutItem> shortcutList = instance.getShortcuts();
                if (shortcutList != null) {
                    int curPos = this.position;
                    // Out-of-range positions, including -1, also return the bare layout.
                    if (curPos < 0 || curPos >= shortcutList.size()) {
                        return rootView;
                    }

                    // selItem is captured by the Remove handler below, so it keeps pointing at
                    // this entry even if the fragment's list is swapped later.
                    final ShortcutItem selItem = shortcutList.get(this.position);
                    String bmpPath = selItem.getArguments();
                    boolean pathEmpty;
                    if (bmpPath.length() == 0) {
                        pathEmpty =  true;
                    } else {
                        pathEmpty = false;
                    }

                    // Only a non-empty icon path that decodes is previewed; otherwise the layout's
                    // default icon stays.
                    if (!pathEmpty ) {
                        Bitmap bitmap = BitmapFactory.decodeFile(bmpPath);
                        if (bitmap != null) {
                            View iconView = rootView.findViewById(R.id.icon);
                            ImageView iconImage = (ImageView) (iconView instanceof ImageView ? iconView : null);
                            if (iconImage != null) {
                                iconImage.setImageBitmap(bitmap);
                            }
                        }
                    }

                    String fileName = selItem.getName();
                    View nameView = rootView.findViewById(R.id.name);
                    EditText fileNameET = (EditText) (nameView instanceof EditText ? nameView : null);
                    if (fileNameET != null) {
                        fileNameET.setText(fileName);
                    }

                    View saveFocusView = rootView.findViewById(R.id.save);
                    saveFocusView.requestFocus();
                    View saveButton = rootView.findViewById(R.id.save);
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // Save re-reads the fragment's current list and the stored position
                            // and renames the entry to the field's text. If a thumbnail was
                            // picked, it writes it as a PNG and stores its path in the entry. It
                            // then persists the whole list and refreshes tile position + 12.
                            Context ctx = ShortcutEditorDialog.this.getContext();
                            if (ctx != null) {
                                List<ShortcutItem> list = instance.getShortcuts();
                                if (list == null) {
                                    return;
                                }

                                int selPos = ShortcutEditorDialog.this.getPosition();
                                ShortcutItem editItem = list.get(selPos);
                                View nameField = rootView.findViewById(R.id.name);
                                EditText nameEdit = (EditText) (nameField instanceof EditText ? nameField : null);
                                String newName = String.valueOf(nameEdit != null ? nameEdit.getText() : null);
                                editItem.setName(newName);

                                // getExternalFilesDir returns the app's own external directory for
                                // the shortcuts type, or null when external storage is not
                                // available.
                                File shortcutsDir = ctx.getExternalFilesDir("shortcuts");
                                double random = Math.random();
                                double scale = 1000;
                                String randomPart = String.valueOf((int) (random * scale));
                                // The file name joins the current time in milliseconds and a
                                // number from 0 to 999. For example, a time of 1000 ms and a draw
                                // of 0.4271 give 1000_427.png, so repeated saves get distinct
                                // names.
                                String thumbName = String.valueOf(System.currentTimeMillis()) + "_" + randomPart + ".png";
                                Bitmap thumbnail = ShortcutEditorDialog.this.getThumbnail();
                                if (thumbnail != null) {
                                    // The File returned by saveBitmap supplies the absolute path
                                    // that the entry keeps as its icon.
                                    String path = LayoutRepository.instance.saveBitmap(shortcutsDir, thumbName, thumbnail).getAbsolutePath();
                                    editItem.setArguments(path);
                                }

                                // The list is persisted before the adapter is notified, so the
                                // stored copy matches what the grid shows next.
                                ShortcutItem.Companion.saveShortcuts(ctx, list);
                                UtilityFragment fragment = UtilityFragment.Companion.findInstance(ShortcutEditorDialog.this);
                                if (fragment != null) {
                                    UtilityFragment.UtilityAdapter adapter = fragment.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyItemChanged(ShortcutEditorDialog.this.getPosition() + 12);
                                    }

                                    // The dialog closes only when the utility fragment is found;
                                    // otherwise it stays open after saving.
                                    ShortcutEditorDialog.this.dismiss();
                                }

                            }
                        }
                    });
                    View removeButton = rootView.findViewById(R.id.remove);
                    removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            Context ctx = ShortcutEditorDialog.this.getContext();
                            // Remove first asks for confirmation. Cancel uses
                            // NoOpDialogClickListener, so it only closes the prompt and changes
                            // nothing.
                            if (ctx != null) {
                                (new AlertDialog.Builder(ctx)).setTitle(R.string.mc_infodlg_delfile).setMessage(R.string.mc_infodlg_delfiledetail).setNegativeButton(R.string.cancel, NoOpDialogClickListener.INSTANCE).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dlg, int which) {
                                        UtilityFragment fragment = UtilityFragment.Companion.findInstance(ShortcutEditorDialog.this);
                                        if (fragment != null) {
                                            // An empty icon path means there is no icon file to
                                            // delete; otherwise the file is deleted only if it
                                            // still exists.
                                            if (!"".equals(selItem.getArguments())) {
                                                File iconFile = new File(selItem.getArguments());
                                                if (iconFile.exists()) {
                                                    iconFile.delete();
                                                }
                                            }

                                            // This removes from the fragment's current list, which
                                            // may have been replaced since the dialog was built.
                                            List<ShortcutItem> currentList = fragment.getShortcuts();
                                            // getPosition returns an int, so List.remove(int) is
                                            // chosen and the removal is by index, not by object.
                                            currentList.remove(ShortcutEditorDialog.this.getPosition());
                                            Context context = ShortcutEditorDialog.this.getContext();
                                            if (context != null) {
                                                ShortcutItem.Companion.saveShortcuts(context, currentList);
                                            }

                                            UtilityFragment.UtilityAdapter adapter = fragment.getAdapter();
                                            if (adapter != null) {
                                                // notifyItemRemoved at index + 12 makes the
                                                // following shortcut tiles and the add tile shift up
                                                // by one.
                                                adapter.notifyItemRemoved(ShortcutEditorDialog.this.getPosition() + 12);
                                            }

                                            ShortcutEditorDialog.this.dismiss();
                                        }

                                    }
                                }).show();
                            }

                        }
                    });
                    // Cancel closes the editor without saving, and any picked thumbnail is
                    // discarded with the dialog.
                    View cancelButton = rootView.findViewById(R.id.cancel);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            ShortcutEditorDialog.this.dismiss();
                        }
                    });
                }
            }

            return rootView;
        }

        /**
         * Handles the image picker started from the icon click: request code 2 with RESULT_OK (-1)
         * and non-null data. The content Uri is resolved to a file path by FileUtils and loaded by
         * an ImageLoadTask. The resulting bitmap becomes both the pending thumbnail and the
         * preview, and nothing is written until Save.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == -1 && requestCode == 2 && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // A Uri that resolves to no file path is ignored.
                    String path = FileUtils.instance.getFilePath((Activity) getActivity(), uri);
                    if (path != null) {
                        (new LayoutBuilder.ImageLoadTask()).execute(path, new LayoutBuilder.ImageLoadTask.BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                setThumbnail(bitmap);

                                // The view can be gone if the dialog closed before loading
                                // finished; in that case only the thumbnail field is set.
                                View view =  getView();
                                if (view != null) {
                                    ImageView iconView = (ImageView) view.findViewById(R.id.icon);
                                    if (iconView != null) {
                                        iconView.setImageBitmap(bitmap);
                                    }
                                }

                            }
                        });
                    }
                }
            }

        }

        public final void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }

        /**
         * Makes the icon open an image picker. This handler is set even when onCreateView returned
         * the bare layout.
         */
        @Override
        public void onViewCreated(View dialogView, Bundle savedInstanceState) {
            super.onViewCreated(dialogView, savedInstanceState);
            View iconView = dialogView.findViewById(R.id.icon);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction("android.intent.action.GET_CONTENT");
                    // Started from the dialog fragment, so the result comes back to this dialog's
                    // onActivityResult with code 2.
                    startActivityForResult(intent, 2);
                }
            });
        }

        public final int getPosition() {
            return this.position;
        }

        public final Bitmap getThumbnail() {
            return this.thumbnail;
        }

        public void clearViewCache() {
            HashMap cache = this.viewCache;
            if (cache != null) {
                cache.clear();
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle arguments = getArguments();
            // Read in onCreate, which runs before onCreateView needs the position.
            this.position = arguments != null ? arguments.getInt("position") : -1;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            this.clearViewCache();
        }

        public static final class ShortcutEditorFactory {
            private ShortcutEditorFactory() {
            }

            public ShortcutEditorFactory(DefaultConstructorMarker consDefaultMarker) {
                this();
            }

            /**
             * Stores the list index under the key position, which onCreate reads back. setStyle
             * with 0, STYLE_NORMAL, applies the app's dialog theme.
             */
            public final UtilityFragment.ShortcutEditorDialog newInstance(int position) {
                Bundle args = new Bundle();
                args.putInt("position", position);
                UtilityFragment.ShortcutEditorDialog  dialog = new UtilityFragment.ShortcutEditorDialog();
                dialog.setArguments(args);
                dialog.setStyle(0, R.style.AppTheme_Dialog);
                return dialog;
            }
        }
    }

    public static final class UtilityFragmentFactory {
        private UtilityFragmentFactory() {
        }

        public UtilityFragmentFactory(DefaultConstructorMarker consDefaultMarker) {
            this();
        }

        /**
         * Builds a fragment with an empty arguments bundle.
         */
        public final UtilityFragment newInstance() {
            Bundle args = new Bundle();
            UtilityFragment fragment = new UtilityFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Looks up the fragment tagged utility_fragment in the manager that holds the given
         * fragment. It returns null when the given fragment is detached, when no fragment has that
         * tag, or when the tagged fragment is not a UtilityFragment. Dialogs shown through
         * UtilityFragment's own manager find it this way.
         */
        public final UtilityFragment findInstance(Fragment fragment) {
            FragmentManager manager = fragment.getFragmentManager();
            Fragment found;
            if (manager != null) {
                found = manager.findFragmentByTag("utility_fragment");
            } else {
                found = null;
            }

            return (UtilityFragment) (found instanceof UtilityFragment ? found : null);
        }
    }
}
