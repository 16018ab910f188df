/*
 * Shows a bottom bar of three tabs and swaps the matching child fragment into the R.id.modes
 * container whenever a tab is clicked, with the trackpad tab selected as soon as the view is
 * built. Each tab click runs the same steps: highlight the chosen tab, reset the other two, then
 * replace the container's content. toggleHideBar flips the system bars and collapses or restores
 * the tab bar together, and isTabHidden records which of the two states the bar is in. onDestroy
 * reads that flag so a hidden bar is undone before the fragment goes away.
 */
package com.zenrimex.vipportable;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Tags used to look up an already added tab fragment in the fragment manager before a new one
     * is created.
     */
    private static final String FRAGMENT_TOUCH_PAD = "fragment_touch_pad";
    private static final String FRAGMENT_LAYOUTS = "fragment_layouts";
    private static final String FRAGMENT_UTILITY_TOOLS = "fragment_utility_tools";
    View rootView;
    /**
     * True while the tab bar is collapsed to zero height; set only by toggleHideBar and read by
     * onDestroy.
     */
    boolean isTabHidden = false;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument bundle, so getArguments() returns a bundle rather than null.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // All three tabs share this fragment as their listener, and onClick tells them apart by
        // comparing the clicked view against each tab.
        rootView.findViewById(R.id.tab_trackpad).setOnClickListener(this);
        rootView.findViewById(R.id.tab_layouts).setOnClickListener(this);
        rootView.findViewById(R.id.tab_utility_tools).setOnClickListener(this);

        // preset click to touch pad
        onClick(rootView.findViewById(R.id.tab_trackpad));
        return rootView;
    }

    @Override
    public void onDestroy(){
        // Toggling once more undoes the hidden state, because toggleHideBar flips every flag it
        // changes.
        if(isTabHidden)
            toggleHideBar();
        super.onDestroy();
    }

    /**
     * Tints every compound drawable with SRC_ATOP so each icon takes the same color as its label;
     * getCompoundDrawables gives null for a side that has no drawable, and those entries are
     * skipped.
     */
    void setTextViewColor(TextView textView, int color) {
        Drawable[] drawables = textView.getCompoundDrawables();
        for (Drawable drawable:drawables) {
            if(drawable != null)
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        textView.setTextColor(color);
    }

    @Override
    public void onClick(View v) {
        // A click that arrives before onCreateView has inflated the layout is ignored, because the
        // tab lookups below need rootView.
        if(rootView == null)
            return;
        TextView trackpad = (TextView)rootView.findViewById(R.id.tab_trackpad);
        TextView layouts = (TextView)rootView.findViewById(R.id.tab_layouts);
        TextView utility_tools = (TextView)rootView.findViewById(R.id.tab_utility_tools);

        // Views are compared by reference, so a view that is none of the three tabs changes
        // nothing.
        if(v == trackpad){
            // switch to TouchPad
            v.setBackgroundResource(R.drawable.keyboard_special);
            // The selected tab takes the accent color and the keyboard_special background, while
            // the other two are set to white and setBackgroundResource(0) removes their
            // background.
            setTextViewColor(trackpad, getResources().getColor(R.color.colorAccent));
            setTextViewColor(layouts, Color.WHITE);
            setTextViewColor(utility_tools, Color.WHITE);
            layouts.setBackgroundResource(0);
            utility_tools.setBackgroundResource(0);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // An existing instance is looked up by tag, and a fresh one is created only when none
            // is found.
            TouchPadFragment touchPadFragment = (TouchPadFragment)fm.findFragmentByTag(FRAGMENT_TOUCH_PAD);
            if(touchPadFragment == null)
                touchPadFragment = TouchPadFragment.newInstance();
            // replace removes whatever fragment the modes container currently holds, so only one
            // mode is shown at a time.
            transaction.replace(R.id.modes, touchPadFragment);
            transaction.commit();
        }

        if(v==layouts){
            // switch to Layout
            v.setBackgroundResource(R.drawable.keyboard_special);
            setTextViewColor(layouts, getResources().getColor(R.color.colorAccent));
            setTextViewColor(trackpad, Color.WHITE);
            setTextViewColor(utility_tools,Color.WHITE);
            trackpad.setBackgroundResource(0);
            utility_tools.setBackgroundResource(0);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            LayoutsFragment layoutsFragment = (LayoutsFragment)fm.findFragmentByTag(FRAGMENT_LAYOUTS);
            if(layoutsFragment == null)
                layoutsFragment = LayoutsFragment.newInstance();
            transaction.replace(R.id.modes, layoutsFragment);
            transaction.commit();
        }

        if(v == utility_tools){
            // switch to Utility Tools
            v.setBackgroundResource(R.drawable.keyboard_special);
            setTextViewColor(utility_tools, getResources().getColor(R.color.colorAccent));
            setTextViewColor(trackpad, Color.WHITE);
            setTextViewColor(layouts,Color.WHITE);
            trackpad.setBackgroundResource(0);
            layouts.setBackgroundResource(0);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            UtilityToolsFragment utilityToolsFragment = (UtilityToolsFragment) fm.findFragmentByTag(FRAGMENT_UTILITY_TOOLS);
            if(utilityToolsFragment == null)
                utilityToolsFragment = UtilityToolsFragment.newInstance();
            transaction.replace(R.id.modes, utilityToolsFragment);
            transaction.commit();
        }
    }

    /**
     * Flips the hide-navigation, fullscreen and immersive-sticky flags, each only on API levels
     * that have it (14, 16 and 19), so a second call restores the first state.
     */
    public void toggleHideBar() {
        int uiOptions =getActivity().getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        if(Build.VERSION.SDK_INT >= 14)
        {
            // XOR flips the bit instead of setting it: 0 becomes the flag and the flag becomes 0.
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if(Build.VERSION.SDK_INT >= 16)
        {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if(Build.VERSION.SDK_INT >= 19)
        {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getActivity().getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        View rootView = getView();
        if(rootView != null)
        {
            View tabs = rootView.findViewById(R.id.bottom_tabs);
            ViewGroup.LayoutParams layoutParams = tabs.getLayoutParams();
            // The tab bar is collapsed by setting its height to 0, and a height of 0 is how the
            // next call knows to restore it to 53 dp converted to pixels.
            if(layoutParams.height == 0){
                layoutParams.height = HelperClass.dip2px(getActivity(), 53);
                isTabHidden = false;
            }
            else{
                layoutParams.height = 0;
                isTabHidden = true;
            }
            tabs.setLayoutParams(layoutParams);
        }
    }
}
