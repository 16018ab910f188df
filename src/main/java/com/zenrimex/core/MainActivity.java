/*
 * Runs the main screen: a bottom navigation bar swaps five tagged fragments into R.id.modes, a
 * floating button opens an animated menu of three sub-buttons, and toggleFullScreen hides the bar
 * and the system UI. Two sub-buttons start LayoutBuildActivity with a landscape or portrait extra.
 * The third goes through checkStoragePermission, then the file chooser with request code 0, then
 * onActivityResult, which opens the picked file in CustomizedLayoutActivity; a permission answer
 * comes back through onRequestPermissionsResult. Volume key presses become broadcasts that the
 * MediaDashboardReceiver registered in onCreate turns into a dashboard dialog. The menu's state is
 * menuOpen plus the five fab views, which openAddMenu, closeAddMenu and applyAnimationProgress
 * share.
 */
package com.zenrimex.core;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;

import com.zenrimex.gamecenter.GameCenterFragment;
import com.zenrimex.layout.CustomizedLayoutActivity;
import com.zenrimex.layout.LayoutBuildActivity;
import com.zenrimex.layout.LayoutBuilder;
import com.zenrimex.layout.LayoutListFragment;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.util.AppUtils;
import com.zenrimex.util.FileUtils;
import com.zenrimex.utilitytools.UtilityFragment;

import java.io.File;
import java.util.HashMap;

public final class MainActivity extends ConnectionStatusActivity {

    /**
     * The only instance of the empty Companion class, which holds no state.
     */
    public static final Companion companion = new Companion();
    /**
     * The fab and its menu views are found once in onCreate. Any of them may be null if the layout
     * lacks it, so each use checks for null.
     */
    private View fab;
    private View fabAddFromExternal;
    private View fabAddLandscape;
    private View fabAddPortrait;
    private View fabMenuMask;
    /**
     * Set true when openAddMenu starts its animation and false when closeAddMenu starts its own;
     * the fab's click handler reads it to pick which one to run.
     */
    private boolean menuOpen;
    /**
     * The item currently showing its highlighted icon. It is only kept up on API levels below 21,
     * where selectMenuItem swaps icons by hand, and it is null until the first selection.
     */
    private MenuItem selectedMenuItem;
    /**
     * Created lazily by findCachedView; maps a view id to the view found for it.
     */
    private HashMap viewCache;
    /**
     * Built with this activity when the activity is constructed, registered in onCreate and
     * unregistered in onDestroy.
     */
    private final MediaDashboardReceiver dashboardReceiver = new MediaDashboardReceiver(this);

    /**
     * Puts the whole add menu at progress f, where 0 is closed and 1 is open: the fab turns to 45
     * degrees, the mask fades to 0.6 alpha and the sub-buttons fade in fully. Both menu animators
     * use an anticipate-overshoot interpolator, so f briefly goes below 0 and above 1 and these
     * values overshoot with it.
     */
    private final void applyAnimationProgress(float f) {
        View view = this.fab;
        if (view != null) {
            view.setRotation(45 * f);
        }
        View view2 = this.fabMenuMask;
        if (view2 != null) {
            view2.setAlpha(0.6F * f);
        }
        View view3 = this.fabAddLandscape;
        if (view3 != null) {
            view3.setAlpha(f);
        }
        View view4 = this.fabAddPortrait;
        if (view4 != null) {
            view4.setAlpha(f);
        }
        View view5 = this.fabAddFromExternal;
        if (view5 != null) {
            view5.setAlpha(f);
        }
        // The sub-buttons rise by one, two and three times the landscape button's height. With a
        // height of 100 and f of 0.5 they move by -50, -100 and -150. The portrait and external
        // buttons move only when the landscape button exists, since its height is the unit.
        View view6 = this.fabAddLandscape;
        if (view6 != null) {
            int height = view6.getHeight();
            View view7 = this.fabAddLandscape;
            if (view7 != null) {
                view7.setTranslationY((float) (-height) * f);
            }
            int height2 = view6.getHeight() + height;
            View view8 = this.fabAddPortrait;
            if (view8 != null) {
                view8.setTranslationY((float) (-height2) * f);
            }
            int height3 = height2 + view6.getHeight();
            View view9 = this.fabAddFromExternal;
            if (view9 != null) {
                view9.setTranslationY((float) (-height3) * f);
            }
        }
    }

    /**
     * Moves the highlight from the previously selected item to menuItem. Choosing the item that is
     * already selected does nothing, and on the first call there is no previous item to reset.
     */
    private final void selectMenuItem(MenuItem menuItem) {
        if (menuItem != this.selectedMenuItem) {
            MenuItem menuItem2 = this.selectedMenuItem;
            if (menuItem2 != null) {
                setMenuItemIcon(menuItem2, false);
            }
            setMenuItemIcon(menuItem, true);
            this.selectedMenuItem = menuItem;
        }
    }

    /**
     * selected picks the highlighted icon. Unknown item ids leave the icon unchanged.
     */
    private final void setMenuItemIcon(MenuItem menuItem, boolean selected) {
        Resources resources;
        int iconId;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_touch_pad) {
            resources = getResources();
            iconId = selected ? R.drawable.mouse_selected : R.drawable.mouse;
        } else if (itemId == R.id.action_game_center) {
            resources = getResources();
            iconId = selected ? R.drawable.gamepad : R.drawable.game;
        } else if (itemId == R.id.action_layouts) {
            resources = getResources();
            iconId = selected ? R.drawable.layout_selected : R.drawable.layout;
        } else if (itemId == R.id.action_tools) {
            resources = getResources();
            iconId = selected ? R.drawable.tools_selected : R.drawable.tools;
        } else if (itemId != R.id.action_more) {
            return;
        } else {
            resources = getResources();
            iconId = selected ? R.drawable.me_selected : R.drawable.me;
        }
        // VectorDrawableCompat loads the vector icons on the older API levels that take this path.
        menuItem.setIcon(android.support.graphics.drawable.VectorDrawableCompat.create(resources, iconId, null));
    }

    /**
     * Checks the storage permission. It returns true if the
     * permission is already granted. Otherwise it asks, showing a rationale dialog first when the
     * system suggests one, and returns false. The answer arrives in onRequestPermissionsResult
     * with request code 1.
     */
    private final boolean checkStoragePermission() {
        // Any result other than 0 (granted) counts as not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The dialog's OK button makes the same request as the else branch; closing the
                // dialog any other way makes no request. Either way the method has already
                // returned false.
                new AlertDialog.Builder(this).setTitle(R.string.info).setMessage(R.string.install_layout_permission_request).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                    }
                }).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
            }
            return false;
        }
        return true;
    }

    /**
     * Opens the add menu. The views must be made VISIBLE (0) before
     * animating, because closing sets them to GONE.
     */
    private final void openAddMenu() {
        View view = this.fabMenuMask;
        if (view != null) {
            view.setVisibility(0);
        }
        View view2 = this.fabAddLandscape;
        if (view2 != null) {
            view2.setVisibility(0);
        }
        View view3 = this.fabAddPortrait;
        if (view3 != null) {
            view3.setVisibility(0);
        }
        View view4 = this.fabAddFromExternal;
        if (view4 != null) {
            view4.setVisibility(0);
        }
        // Runs progress from 0 to 1 over 200 ms and passes each frame's value to
        // applyAnimationProgress.
        ValueAnimator ofFloat = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        ofFloat.setInterpolator((TimeInterpolator) new AnticipateOvershootInterpolator());
        ofFloat.setDuration(200);
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                Object animatedValue = animation.getAnimatedValue();
                if (!(animatedValue instanceof Float)) {
                    animatedValue = null;
                }
                Float value = (Float) animatedValue;
                if (value != null) {
                    applyAnimationProgress(value.floatValue());
                }
            }
        });
        ofFloat.start();
        // menuOpen flips when the animation starts rather than when it ends, so a tap on the fab
        // during the animation already calls closeAddMenu.
        this.menuOpen = true;
    }

    /**
     * Shows a snackbar attached to R.id.modes_container with the app's own background; duration is
     * passed unchanged to Snackbar.make.
     */
    public final void showSnackbar(int resId, int duration) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.modes_container), resId, duration);
        snackbar.getView().setBackgroundResource(R.drawable.snackbar_bg);
        snackbar.show();
    }

    /**
     * Selects a tab from code. setSelectedItemId goes through the item-selected listener set in
     * onCreate, so the matching fragment is swapped in as if the tab were tapped.
     */
    public final void selectNavigationItem(int itemId) {
        View findViewById = findViewById(R.id.navigation);
        ((BottomNavigationView) findViewById).setSelectedItemId(itemId);
    }

    /**
     * A visibility of 0 (VISIBLE) shows the fab and any other value hides it, so INVISIBLE also
     * ends as GONE. Showing makes the fab visible first and grows it from scale 0 to 1. Hiding
     * plays the reverse and sets GONE only in onAnimationEnd, so the shrink stays on screen.
     */
    public final void animateFabVisibility(int visibility) {
        ValueAnimator valueAnimator;
        if (visibility == 0) {
            View view = this.fab;
            if (view != null) {
                view.setVisibility(visibility);
            }
            valueAnimator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        } else {
            valueAnimator = ValueAnimator.ofFloat(new float[]{1.0f, 0.0f});
            // This listener is added only on the hiding path, so showing never sets GONE.
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    View view = fab;
                    if (view != null) {
                        view.setVisibility(8);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
        }
        valueAnimator.setDuration(200);
        valueAnimator.setInterpolator((TimeInterpolator) new AnticipateOvershootInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                Object animatedValue = animation.getAnimatedValue();
                if (!(animatedValue instanceof Float)) {
                    animatedValue = null;
                }
                Float value = (Float) animatedValue;
                if (value != null) {
                    float floatValue = value.floatValue();
                    View view = fab;
                    if (view != null) {
                        view.setScaleX(floatValue);
                    }
                    View view2 = fab;
                    if (view2 != null) {
                        view2.setScaleY(floatValue);
                    }
                    View view3 = fab;
                    if (view3 != null) {
                        // Rotation is (value - 1) * 90, so the fab turns from -90 degrees at value
                        // 0, through -45 at 0.5, to 0 at 1.
                        view3.setRotation((floatValue - 1) * 90);
                    }
                }
            }
        });
        valueAnimator.start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Key codes 24 and 25 are volume up and down. Their ACTION_DOWN events are sent as
        // broadcasts to dashboardReceiver and consumed without reaching super. Their key-up events
        // and all other keys take the normal path.
        if (keyEvent.getAction() == 0) {
            if (keyEvent.getKeyCode() == 24) {
                sendBroadcast(new Intent("com.zenrimex.volume.up"));
                return true;
            } else if (keyEvent.getKeyCode() == 25) {
                sendBroadcast(new Intent("com.zenrimex.volume.down"));
                return true;
            }
        }
        return MainActivity.super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Looks up a view once and then serves it from viewCache. A null result is stored as well, but
     * since null reads as a miss, a missing view is looked up again on each call.
     */
    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), findViewById);
        return findViewById;
    }

    /**
     * Closes the add menu, and it does nothing if the menu is
     * already closed. It is also called from onPause so the menu never stays open behind other
     * screens.
     */
    public final void closeAddMenu() {
        if (this.menuOpen) {
            // Plays the same 200 ms animation backward, from 1 to 0, through
            // applyAnimationProgress.
            ValueAnimator ofFloat = ValueAnimator.ofFloat(new float[]{1.0f, 0.0f});
            ofFloat.setDuration(200);
            ofFloat.setInterpolator((TimeInterpolator) new AnticipateOvershootInterpolator());
            ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    Object animatedValue = animation.getAnimatedValue();
                    if (!(animatedValue instanceof Float)) {
                        animatedValue = null;
                    }
                    Float value = (Float) animatedValue;
                    if (value != null) {
                        applyAnimationProgress(value.floatValue());
                    }
                }
            });
            ofFloat.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    View view = fabAddLandscape;
                    if (view != null) {
                        view.setVisibility(8);
                    }
                    View view2 = fabAddPortrait;
                    if (view2 != null) {
                        view2.setVisibility(8);
                    }
                    View view3 = fabAddFromExternal;
                    if (view3 != null) {
                        view3.setVisibility(8);
                    }
                    View view4 = fabMenuMask;
                    if (view4 != null) {
                        view4.setVisibility(8);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
            ofFloat.start();
            // menuOpen clears when the close starts, so a fab tap during the close runs
            // openAddMenu.
            this.menuOpen = false;
        }
    }

    /**
     * Toggles a fullscreen-style mode. It flips the system UI flags
     * 2, 4, 4096 and 256 with XOR, so calling it twice restores the original flags. It also
     * toggles the bottom bar and, only while connected, the ad view. It returns true when the bar
     * ends up hidden.
     */
    public final boolean toggleFullScreen() {
        View decorView = getWindow().getDecorView();
        // Each XOR flips one bit. Starting from 0, the result is 2 + 4 + 4096 + 256 = 4358, and
        // applying the same four XORs to 4358 gives 0 again. Other bits already set in the
        // visibility are kept.
        int systemUiVisibility = decorView.getSystemUiVisibility() ^ 2;
        int i = systemUiVisibility ^ 4;
        int i2 = i ^ 4096;
        View decorView2 = getWindow().getDecorView();
        decorView2.setSystemUiVisibility(i2 ^ 256);
        View findViewById = findViewById(R.id.navigation);
        // Only GONE counts as hidden here, so a bar that is INVISIBLE is switched to GONE rather
        // than shown.
        findViewById.setVisibility(findViewById.getVisibility() == 8 ? 0 : 8);
        if (ConnectionMaintainService.Companion.isConnected()) {
            View findViewById2 = findViewById(R.id.adView);
            findViewById2.setVisibility(findViewById2.getVisibility() == 8 ? 0 : 8);
        }
        return findViewById.getVisibility() == 8;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // While a WidgetEditorToolbarFragment is present, every result goes to its layout editor,
        // if it has one, and the file-pick branch is skipped whatever the request code.
        WidgetEditorToolbarFragment.Factory factory = WidgetEditorToolbarFragment.factory;
        FragmentManager fragmentManager = getSupportFragmentManager();
        WidgetEditorToolbarFragment find = factory.find(fragmentManager);
        if (find != null) {
            LayoutBuilder layoutEditor = find.getLayoutEditor();
            if (layoutEditor != null) {
                layoutEditor.onActivityResult(requestCode, resultCode, intent);
            }
        } else if (resultCode == -1 && requestCode == 0 && intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // The file path is null when the picked file can't be read; the result is then
                // dropped without any message.
                String filePath = FileUtils.instance.getFilePath(this, data);
                if (filePath != null) {
                    // The resolved path is handed on as a file Uri in an ACTION_VIEW intent for
                    // CustomizedLayoutActivity.
                    Intent intent2 = new Intent(this, CustomizedLayoutActivity.class);
                    intent2.setAction("android.intent.action.VIEW");
                    intent2.setData(Uri.fromFile(new File(filePath)));
                    startActivity(intent2);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The orientation preference and the theme are set before super.onCreate and
        // setContentView, because setTheme must come before views are inflated to affect them.
        AppUtils.applyOrientationPreference(this);
        setTheme(R.style.AppTheme_NoActionBar);
        MainActivity.super.onCreate(bundle);
        // Listens for the dashboard show action and the two volume actions that dispatchKeyEvent
        // broadcasts. The unregisterReceiver call in onDestroy must stay paired with this one,
        // since unregistering a receiver that isn't registered throws.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenrimex.media.dashboard.show");
        intentFilter.addAction("com.zenrimex.volume.up");
        intentFilter.addAction("com.zenrimex.volume.down");
        registerReceiver((BroadcastReceiver) this.dashboardReceiver, intentFilter);
        getWindow().setFlags(128, 128);
        setContentView(R.layout.activity_main);
        // Tapping the mask shown behind the open menu closes it.
        this.fabMenuMask = findViewById(R.id.fab_menu_mask);
        View view = this.fabMenuMask;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clicked) {
                    closeAddMenu();
                }
            });
        }
        this.fab = findViewById(R.id.fab);
        View view2 = this.fab;
        if (view2 != null) {
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clicked) {
                    // The fab toggles the menu based on menuOpen, which changes as soon as either
                    // animation starts.
                    if (menuOpen) {
                        closeAddMenu();
                    } else {
                        openAddMenu();
                    }
                }
            });
        }
        this.fabAddLandscape = findViewById(R.id.fab_add_landscape);
        View view3 = this.fabAddLandscape;
        if (view3 != null) {
            view3.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clicked) {
                    // Starts LayoutBuildActivity with an orientation extra of landscape; the
                    // portrait button below does the same with portrait. If the activity can't be
                    // found, only the stack trace is printed.
                    Intent intent = new Intent(MainActivity.this, LayoutBuildActivity.class);
                    intent.putExtra("orientation", "landscape");
                    try {
                        MainActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        this.fabAddPortrait = findViewById(R.id.fab_add_portrait);
        View view4 = this.fabAddPortrait;
        if (view4 != null) {
            view4.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clicked) {
                    Intent intent = new Intent(MainActivity.this, LayoutBuildActivity.class);
                    intent.putExtra("orientation", "portrait");
                    try {
                        MainActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        this.fabAddFromExternal = findViewById(R.id.fab_add_from_external);
        View view5 = this.fabAddFromExternal;
        if (view5 != null) {
            view5.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clicked) {
                    // With permission already held, the chooser opens at once; otherwise
                    // checkStoragePermission asks, and onRequestPermissionsResult opens the same
                    // chooser on a grant. Request code 0 sends the pick to onActivityResult.
                    if (checkStoragePermission()) {
                        FileUtils fileUtils = FileUtils.instance;
                        String string = MainActivity.this.getResources().getString(R.string.select_layout_file);
                        String string2 = MainActivity.this.getResources().getString(R.string.no_file_manager_found_hint);
                        fileUtils.openFileChooser(MainActivity.this, string, string2, 0);
                    }
                }
            });
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation);
        MenuItem findItem = bottomNavigationView.getMenu().findItem(R.id.action_touch_pad);
        // From API 21 each tab gets a selector drawable that follows the checked state. Below 21
        // the plain icon is set here, and selectMenuItem swaps icons on each selection.
        if (Build.VERSION.SDK_INT >= 21) {
            findItem.setIcon(R.drawable.tab_touch_pad_selector);
        } else {
            setMenuItemIcon(findItem, false);
        }
        MenuItem findItem2 = bottomNavigationView.getMenu().findItem(R.id.action_game_center);
        if (Build.VERSION.SDK_INT >= 21) {
            findItem2.setIcon(R.drawable.game_selector);
        } else {
            setMenuItemIcon(findItem2, false);
        }
        MenuItem findItem3 = bottomNavigationView.getMenu().findItem(R.id.action_layouts);
        if (Build.VERSION.SDK_INT >= 21) {
            findItem3.setIcon(R.drawable.layout_selector);
        } else {
            setMenuItemIcon(findItem3, false);
        }
        MenuItem findItem4 = bottomNavigationView.getMenu().findItem(R.id.action_tools);
        if (Build.VERSION.SDK_INT >= 21) {
            findItem4.setIcon(R.drawable.tools_selector);
        } else {
            setMenuItemIcon(findItem4, false);
        }
        MenuItem findItem5 = bottomNavigationView.getMenu().findItem(R.id.action_more);
        if (Build.VERSION.SDK_INT >= 21) {
            findItem5.setIcon(R.drawable.me_selector);
        } else {
            setMenuItemIcon(findItem5, false);
        }
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public final boolean onNavigationItemSelected(MenuItem item) {
                int itemId = item.getItemId();
                FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Each tab reuses the fragment already registered under its tag or creates a new
                // one, then replaces the contents of R.id.modes with it under that tag. An unknown
                // id commits an empty transaction but still returns true, which shows the item as
                // selected.
                if (itemId == R.id.action_touch_pad) {
                    Fragment fragment = fragmentManager.findFragmentByTag("touch_pad_fragment");
                    if (!(fragment instanceof TouchPadFragment)) {
                        fragment = null;
                    }
                    TouchPadFragment touchPadFragment = (TouchPadFragment) fragment;
                    if (touchPadFragment == null) {
                        touchPadFragment = TouchPadFragment.Companion.newInstance();
                    }
                    transaction.replace(R.id.modes, (Fragment) touchPadFragment, "touch_pad_fragment");
                } else if (itemId == R.id.action_game_center) {
                    Fragment fragment = fragmentManager.findFragmentByTag("GameCenter");
                    if (!(fragment instanceof GameCenterFragment)) {
                        fragment = null;
                    }
                    GameCenterFragment gameCenterFragment = (GameCenterFragment) fragment;
                    if (gameCenterFragment == null) {
                        gameCenterFragment = GameCenterFragment.Companion.newInstance();
                    }
                    transaction.replace(R.id.modes, (Fragment) gameCenterFragment, "GameCenter");
                } else if (itemId == R.id.action_layouts) {
                    Fragment fragment = fragmentManager.findFragmentByTag("layout_fragment");
                    if (!(fragment instanceof LayoutListFragment)) {
                        fragment = null;
                    }
                    LayoutListFragment layoutListFragment = (LayoutListFragment) fragment;
                    if (layoutListFragment == null) {
                        layoutListFragment = LayoutListFragment.FACTORY.create();
                    }
                    transaction.replace(R.id.modes, (Fragment) layoutListFragment, "layout_fragment");
                } else if (itemId == R.id.action_tools) {
                    Fragment fragment = fragmentManager.findFragmentByTag("utility_fragment");
                    if (!(fragment instanceof UtilityFragment)) {
                        fragment = null;
                    }
                    UtilityFragment utilityFragment = (UtilityFragment) fragment;
                    if (utilityFragment == null) {
                        utilityFragment = UtilityFragment.Companion.newInstance();
                    }
                    transaction.replace(R.id.modes, (Fragment) utilityFragment, "utility_fragment");
                } else if (itemId == R.id.action_more) {
                    Fragment fragment = fragmentManager.findFragmentByTag("more_fragment");
                    if (!(fragment instanceof MoreFragment)) {
                        fragment = null;
                    }
                    MoreFragment moreFragment = (MoreFragment) fragment;
                    if (moreFragment == null) {
                        moreFragment = MoreFragment.Companion.newInstance();
                    }
                    transaction.replace(R.id.modes, (Fragment) moreFragment, "more_fragment");
                }
                transaction.commit();
                // Below API 21 the icons have no selector, so the highlight is swapped here.
                if (Build.VERSION.SDK_INT < 21) {
                    selectMenuItem(item);
                }
                return true;
            }
        });
        // The touch pad tab starts checked and its fragment is placed directly, repeating the
        // listener's touch pad branch. After a recreation, the fragment restored under its tag is
        // reused instead of a new one.
        MenuItem findItem6 = bottomNavigationView.getMenu().findItem(R.id.action_touch_pad);
        findItem6.setChecked(true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("touch_pad_fragment");
        if (!(fragment instanceof TouchPadFragment)) {
            fragment = null;
        }
        TouchPadFragment touchPadFragment = (TouchPadFragment) fragment;
        if (touchPadFragment == null) {
            touchPadFragment = TouchPadFragment.Companion.newInstance();
        }
        transaction.replace(R.id.modes, (Fragment) touchPadFragment, "touch_pad_fragment").commit();
        // Reward ads load whenever an ads manager exists; interstitials load only while
        // ConnectionMaintainService reports a connection.
        IAdsManager adsManager = getAdsManager();
        if (adsManager != null) {
            adsManager.loadRewardAds(this);
        }
        if (ConnectionMaintainService.Companion.isConnected()) {
            IAdsManager adsManager2 = getAdsManager();
            if (adsManager2 != null) {
                adsManager2.loadInterstitial(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from onCreate before the async cache clear and the superclass
        // teardown.
        unregisterReceiver((BroadcastReceiver) this.dashboardReceiver);
        FileUtils.instance.clearExternalCacheAsync(this);
        MainActivity.super.onDestroy();
    }

    @Override
    public void onPause() {
        MainActivity.super.onPause();
        closeAddMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MainActivity.super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 comes from checkStoragePermission. A grant opens the same chooser as the
        // external-file button, with request code 0. A denial or an empty result array falls
        // through to the failure snackbar, and other request codes do nothing here.
        if (requestCode == 1) {
            if (grantResults.length != 0) {
                if (grantResults[0] == 0) {
                    FileUtils fileUtils = FileUtils.instance;
                    Activity activity = this;
                    String string = getResources().getString(R.string.select_layout_file);
                    String string2 = getResources().getString(R.string.no_file_manager_found_hint);
                    fileUtils.openFileChooser(activity, string, string2, 0);
                    return;
                }
            }
            showSnackbar(R.string.install_layout_permission_request_failed, 0);
        }
    }
    public static final class Companion {
        private Companion() {
        }
    }
}
