/*
 * Shows a grid of five game control layouts, each a title and a picture, and opens the matching
 * layout screen when one is tapped. onCreate sets the action bar title, onCreateView builds the
 * list behind a SimpleAdapter, and the click listener maps the item id to an activity class;
 * onResume reports the screen to the analytics tracker.
 */
package com.zenrimex.vipportable;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutsFragment extends Fragment {

    /**
     * Factory returning a fragment with an empty argument bundle; nothing in this class reads its
     * arguments.
     */
    public static LayoutsFragment newInstance() {
        LayoutsFragment fragment = new LayoutsFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public LayoutsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host to AppCompatActivity, so the host must be one; a host without a support
        // action bar keeps its title.
        ActionBar actionbar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionbar != null)
            actionbar.setTitle(R.string.layouts);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the screen view under the name Mode~games each time the fragment resumes.
        ZenrimexApp application = (ZenrimexApp) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Mode~games");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_layouts, container, false);

        // Each map is one grid cell holding the mc_title string and the mc_img drawable id. List
        // order fixes the position each click case expects: race 0, joystick 1, shooter 2, fly 3
        // and the title_gta entry 4.
        List<Map<String, Object>> sss = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mc_title", getText(R.string.ms_title_race));
        map.put("mc_img", R.drawable.aston_martin);
        sss.add(map);
        map = new HashMap<String, Object>();
        map.put("mc_title", getText(R.string.ms_title_joystick));
        map.put("mc_img", R.drawable.joystick_preview);
        sss.add(map);
        map = new HashMap<String, Object>();
        map.put("mc_title", getText(R.string.ms_title_shooter));
        map.put("mc_img", R.drawable.shooter);
        sss.add(map);
        map = new HashMap<String, Object>();
        map.put("mc_title", getText(R.string.ms_title_fly));
        map.put("mc_img", R.drawable.flymode);
        sss.add(map);
        map = new HashMap<String, Object>();
        map.put("mc_title", getText(R.string.title_gta));
        map.put("mc_img", R.drawable.gta);
        sss.add(map);
        // The from keys and to view ids pair up by index, so mc_title fills R.id.ms_title_grid and
        // mc_img fills R.id.ms_image_grid; both arrays must keep the same order.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), sss, R.layout.ms_griditem, new String[]{"mc_title", "mc_img"},
                new int[]{R.id.ms_title_grid, R.id.ms_image_grid});

        GridView gv = (GridView) rootView.findViewById(R.id.games);
        gv.setAdapter(simpleAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {// opens the layout that was tapped
            @Override
            public void onItemClick(AdapterView<?> view, View source, int position,
                                    long id) {
                // SimpleAdapter ids are positions, so each case matches the entry added at that
                // index; adding or reordering maps above needs the same change in this switch.
                switch ((int) id) {
                    case 0:
                        Intent rmintent = new Intent(getActivity(), RaceMode.class);
                        // A missing activity is caught and only logged, so the tap does nothing.
                        try {
                            startActivity(rmintent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 1:
                        Intent jsintent = new Intent(getActivity(), JoystickMode.class);
                        try {
                            startActivity(jsintent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        Intent shooterintent = new Intent(getActivity(), ShooterMode.class);
                        try {
                            startActivity(shooterintent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 3:
                        Intent flyintent = new Intent(getActivity(), FlyMode.class);
                        try {
                            startActivity(flyintent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 4:
                        Intent ttintent = new Intent(getActivity(), GTAActivity.class);
                        try {
                            startActivity(ttintent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        return rootView;

    }
}
