/*
 * Shows a grid of five utility tools, each with a title and an icon, and starts the matching
 * activity when one is tapped. Remote desktop, projector and data cable are refused with a toast
 * when the connection type is 2. Each of them is also refused while a conflicting background
 * service is running. My computer and PPT open unconditionally. The fragment also sets the action
 * bar title on creation and sends an analytics screen view on every resume.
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
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UtilityToolsFragment extends Fragment {
	/**
	 * Attaches an empty argument bundle; no arguments are read back.
	 */
	public static UtilityToolsFragment newInstance() {
		UtilityToolsFragment fragment = new UtilityToolsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the host activity to be an AppCompatActivity; if it has no support
		// action bar the title is left unchanged.
		ActionBar actionBar = ((AppCompatActivity) getActivity())
				.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.utility_tools);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Get tracker.
		ZenrimexApp application = (ZenrimexApp) ((ZenrimexApp) getActivity()
				.getApplication());
		// Reports the screen name "Mode~multi_media" once per resume, so returning to this
		// fragment counts as a new view.
		Tracker tracker = application.getDefaultTracker();

		tracker.setScreenName("Mode~multi_media");

		tracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_utility_tools,
				container, false);

		// The order in which maps are added fixes grid positions 0 to 4, and the click switch
		// below depends on it: adding or reordering entries requires matching switch cases.
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;

		map = new HashMap<String, Object>();
		map.put("mc_title", getText(R.string.ms_title_remotedesktop));
		map.put("mc_img", R.drawable.remotedesktop);
		data.add(map);
		map = new HashMap<String, Object>();
		map.put("mc_title", getText(R.string.ms_title_projector));
		map.put("mc_img", R.drawable.screenshare);
		data.add(map);
		map = new HashMap<String, Object>();
		map.put("mc_title", getText(R.string.ms_title_datacable));
		map.put("mc_img", R.drawable.datacable);
		data.add(map);

		map = new HashMap<String, Object>();
		map.put("mc_title", getText(R.string.ms_title_mycomputer));
		map.put("mc_img", R.drawable.my_computer);
		data.add(map);

		map = new HashMap<String, Object>();
		map.put("mc_title", getText(R.string.ms_title_ppt));
		map.put("mc_img", R.drawable.powerpoint);
		data.add(map);

		// SimpleAdapter pairs the keys with view ids by array index, so "mc_title" fills
		// ms_title_grid and "mc_img" fills ms_image_grid.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(),
				data,
				R.layout.ms_griditem, new String[] { "mc_title", "mc_img" },
				new int[] { R.id.ms_title_grid, R.id.ms_image_grid });
		GridView gv = (GridView) rootView.findViewById(R.id.medias);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// SimpleAdapter reports each item's id as its position, so id runs 0 to 4 in the
				// order the maps were added.
				switch ((int) id) {
				case 0: {
					// connection type 2 is bluetooth
					if (ConnectionMaintainService.m_itype == 2) {
						Toast.makeText(
								getActivity(),
								getText(R.string.fucntion_not_support_bth),
								Toast.LENGTH_LONG).show();
						// This break leaves the whole switch, so no service check or activity
						// start follows.
						break;
					}
					// Remote desktop is refused while either the video projector service or the
					// share-screen service is running.
					if (HelperClass.IsServiceRunning(
							ZenrimexApp.getAppContext(),
							VideoProjectorService.class.getName()) || HelperClass.IsServiceRunning(
							ZenrimexApp.getAppContext(),
							ShareScreenService.class.getName()))
						Toast.makeText(
								getActivity(),
								getText(R.string.projector_remote),
								Toast.LENGTH_LONG).show();
					else {
						Intent remotedtintent = new Intent(getActivity(),
								RemoteDesktop.class);
						// A missing activity is only logged; the user sees no message.
						try {
							startActivity(remotedtintent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				// Position 1 opens ProjectorActivity, but only when the connection type is not 2
				// and FTPServerService is not running.
				case 1: {
					if (ConnectionMaintainService.m_itype == 2) {
						Toast.makeText(
								getActivity(),
								getText(R.string.fucntion_not_support_bth),
								Toast.LENGTH_LONG).show();
						break;
					}
					if (HelperClass.IsServiceRunning(
							ZenrimexApp.getAppContext(),
							FTPServerService.class.getName()))
						Toast.makeText(
								getActivity(),
								getText(R.string.projector_datacable),
								Toast.LENGTH_LONG).show();
					else {
						Intent screenshareintent = new Intent(getActivity(),
								ProjectorActivity.class);
						try {
							startActivity(screenshareintent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				case 2: {
					if (ConnectionMaintainService.m_itype == 2) {
						Toast.makeText(
								getActivity(),
								getText(R.string.fucntion_not_support_bth),
								Toast.LENGTH_LONG).show();
						break;
					}
					// Data cable is blocked by the same two services as remote desktop, but shows
					// the projector_datacable message instead.
					if (HelperClass.IsServiceRunning(
							ZenrimexApp.getAppContext(),
							VideoProjectorService.class.getName()) || HelperClass.IsServiceRunning(
							ZenrimexApp.getAppContext(),
							ShareScreenService.class.getName()))
						Toast.makeText(
								getActivity(),
								getText(R.string.projector_datacable),
								Toast.LENGTH_LONG).show();
					else {
						Intent dcintent = new Intent(getActivity(),
								DataCable.class);
						try {
							startActivity(dcintent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				// Positions 3 and 4 skip the connection-type and service checks and always try to
				// start their activity.
				case 3: {
					Intent mcintent = new Intent(getActivity(),
							MyComputer.class);
					try {
						startActivity(mcintent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					break;
				}
				case 4: {
					Intent pptintent = new Intent(getActivity(),
							PPTSelector.class);
					try {
						startActivity(pptintent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					break;
				}
				}
			}
		});

		return rootView;
	}
}
