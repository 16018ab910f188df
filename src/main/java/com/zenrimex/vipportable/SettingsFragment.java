/*
 * Builds the settings screen from the preferences XML and manages two effect settings, one for
 * screen share and one for remote desktop, each made of a preset list and an advanced entry. VIP
 * status, checked in onCreate, decides which entry arrays the lists offer; without VIP a stored
 * customize choice is reset to medium and the advanced titles are drawn red and bold. Clicking an
 * advanced entry with VIP opens a dialog whose two seek bars map 0 to 100 onto the bitrate and
 * image-ratio ranges; OK saves both values and switches the list to customize. The fragment
 * listens to the default shared preferences from onCreate to onDestroy, so list summaries follow
 * value changes.
 */
package com.zenrimex.vipportable;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SettingsFragment  extends PreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Bitrate range in bits per second; one seek bar step covers 36,000, a hundredth of the
	 * 3,600,000 span.
	 */
	static final int VIDEO_BPS_MIN = 400 * 1000;
	static final int VIDEO_BPS_MAX = 4000 * 1000;
	/**
	 * Image ratio range; one seek bar step covers 0.0055, a hundredth of the 0.55 span.
	 */
	static final float IMG_RATIO_MIN = 0.45F;
	static final float IMG_RATIO_MAX = 1.0F;

	/**
	 * Looked up once in onCreate and reused by the click and change listeners; the advanced
	 * screens open the dialogs, and the lists hold a preset or customize.
	 */
	PreferenceScreen m_ss_advances_pre;
	PreferenceScreen m_rd_advanced_pre;
	ListPreference m_lp_sseffect;
	ListPreference m_lp_rdeffect;
	
    public static SettingsFragment newInstance() 
    {
    	SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	    // The host must be an AppCompatActivity for this cast; a missing action bar is tolerated.
	    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.ms_title_settings);
		}
	    
		addPreferencesFromResource(R.xml.preferences);
		
		// Each key must exist in the preferences XML, since the results are used without a null
		// check.
		m_ss_advances_pre = (PreferenceScreen)findPreference("screenshare_effect_customize_preference");
		m_ss_advances_pre.setOnPreferenceClickListener(this);

		m_rd_advanced_pre = (PreferenceScreen)findPreference("remotedesktop_effect_customize_preference");
		m_rd_advanced_pre.setOnPreferenceClickListener(this);
		
		m_lp_sseffect = (ListPreference)findPreference("screenshare_effect_list_preference");
		m_lp_rdeffect = (ListPreference)findPreference("remotedesktop_effect_list_preference");

		// Returning false leaves the click unconsumed, so the preference still gets its normal
		// click handling.
		findPreference("enable_landscape").setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HelperClass.applyOrientation(getActivity());
				return false;
			}
		});

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // The listener is registered on every create and unregistered in onDestroy.
	    prefs.registerOnSharedPreferenceChangeListener(this);
	    
		// With VIP, both lists get the VIP arrays, and when customize is selected the advanced
		// entry shows the stored values, for example 1,200,000 bps and 0.75 as 1200kbps@75%.
		if (HelperClass.isVIPValid(getActivity()))
		{
			m_lp_sseffect.setEntries(R.array.effect_array_vip);
			m_lp_sseffect.setEntryValues(R.array.entryvalues_effect_array_vip);
			m_ss_advances_pre.setTitle(R.string.ss_setting_advancedsetting_vip);
			m_rd_advanced_pre.setTitle(R.string.ss_setting_advancedsetting_vip);
			// getValue must not be null here, so each list needs a stored or default value.
			if (m_lp_sseffect.getValue().equals("customize"))
			{
			    // Missing values fall back to the bottom of the bitrate range and to a ratio of
			    // 0.5.
			    int ibps = prefs.getInt("screenshare_effect_bitrate", VIDEO_BPS_MIN);
			    float fratio = prefs.getFloat("screenshare_effect_imgratio", 0.5f);
				m_ss_advances_pre.setSummary(Integer.toString(ibps / 1000) + 
						"kbps@" + Integer.toString((int)(fratio * 100.0f)) + "%");
			}

			// The remote desktop list has its own entry labels but shares the VIP entry values
			// with the screen share list.
			m_lp_rdeffect.setEntries(R.array.effect_array_vip_rd);
			m_lp_rdeffect.setEntryValues(R.array.entryvalues_effect_array_vip);
			if (m_lp_rdeffect.getValue().equals("customize"))
			{
			    int ibps = prefs.getInt("remotedesktop_effect_bitrate", VIDEO_BPS_MIN);
			    float fratio = prefs.getFloat("remotedesktop_effect_imgratio", 0.5f);
				m_rd_advanced_pre.setSummary(Integer.toString(ibps / 1000) + 
						"kbps@" + Integer.toString((int)(fratio * 100.0f)) + "%");
			}
		}
		else // the app is not VIP
		{
			// Without VIP the lists use the plain arrays, and clicking an advanced entry leads
			// only to the purchase page.
			m_lp_sseffect.setEntries(R.array.effect_array);
			m_lp_sseffect.setEntryValues(R.array.entryvalues_effect_array);
			String str = "<font color=#ff0000><b>" + getText(R.string.ss_setting_advancedsetting).toString() + "</b></font>";
			m_ss_advances_pre.setTitle(Html.fromHtml(str));
			// Because the change listener was registered above, this persisted reset also runs
			// onSharedPreferenceChanged, which clears the advanced summary.
			if (m_lp_sseffect.getValue().equals("customize"))
			{
				m_lp_sseffect.setValue("medium");//reset the value if previously customized
			}
			
			m_lp_rdeffect.setEntries(R.array.effect_array_rd);
			m_lp_rdeffect.setEntryValues(R.array.entryvalues_effect_array);
			if (m_lp_rdeffect.getValue().equals("customize"))
			{
				m_lp_rdeffect.setValue("medium");//reset the value if previously customized
			}

			str = "<font color=#ff0000><b>" + getText(R.string.ss_setting_advancedsetting).toString() + "</b></font>";
			m_rd_advanced_pre.setTitle(Html.fromHtml(str));
		}
		
		// Only preset entries get a percent sign appended; the customize entry is shown as is,
		// with its numbers in the advanced summary instead.
		if (m_lp_sseffect.getValue().equals("customize"))
		{
			m_lp_sseffect.setSummary(m_lp_sseffect.getEntry());
		}
		else
		{
			m_lp_sseffect.setSummary(m_lp_sseffect.getEntry() + "%");
		}

		if (m_lp_rdeffect.getValue().equals("customize"))
		{
			m_lp_rdeffect.setSummary(m_lp_rdeffect.getEntry());
			
		}
		else
		{
			m_lp_rdeffect.setSummary(m_lp_rdeffect.getEntry() + "%");
		}

	}    
	
	 @Override
	 public void onResume() { // After a pause OR at startup
	     super.onResume();
		 // The cast needs the application class to be ZenrimexApp; the screen view is reported on
		 // each resume, not only on first start.
		 ZenrimexApp application = (ZenrimexApp) (ZenrimexApp)getActivity().getApplication();
			Tracker t = application.getDefaultTracker();
	        t.setScreenName("Mode~settings");
	        t.send(new HitBuilders.ScreenViewBuilder().build());
	 }

	 @Override
	 public void onDestroy()
	 {
		 // Pairs with the registration in onCreate, so the fragment stops getting change callbacks
		 // once it is destroyed.
		 PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
		 super.onDestroy();
	 }
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	 {
		 // The list view built by the superclass gets the activity background; a null view is
		 // returned unchanged.
		 View v = super.onCreateView(inflater, container, savedInstanceState);
		 if (v != null)
		 {
		 	v.setBackgroundResource(R.drawable.activity_bg);
		 }
		return v; 
	 }
	 
	 @Override
	 public void onPrepareOptionsMenu(Menu menu) 
	 {
		 // setHasOptionsMenu(true) in onCreate makes this run; clearing the menu hides every item
		 // while the settings screen is shown.
		 menu.clear();//remove menu item
		 super.onPrepareOptionsMenu(menu);
	 }

	@Override
	public boolean onPreferenceClick(Preference preference) 
	{
		// Both branches are the same apart from the preference keys and fields they use; without
		// VIP they open the purchase page instead of a dialog.
		if (preference == m_ss_advances_pre)
		{
			if (HelperClass.isVIPValid(getActivity()))
			{
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);
				View layout = inflater.inflate(R.layout.ss_advsettingdlg, null);
				
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    int ibps = prefs.getInt("screenshare_effect_bitrate", VIDEO_BPS_MIN);
			    TextView tv_bps = (TextView)layout.findViewById(R.id.ssadv_vbitrate_tv);
				tv_bps.setText(getText(R.string.bit_rate) + Integer.toString(ibps / 1000) + "kbps");
				final SeekBar sb_bps = (SeekBar)layout.findViewById(R.id.ssadv_vbitrate);
				// Maps the stored bitrate onto 0 to 100: 1,300,000 gives 900,000 / 3,600,000 =
				// 0.25, so the progress is 25.
				sb_bps.setProgress((int)((ibps - VIDEO_BPS_MIN) / (float)(VIDEO_BPS_MAX - VIDEO_BPS_MIN) * 100.0f));
				sb_bps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					TextView tv_bps = (TextView)layout.findViewById(R.id.ssadv_vbitrate_tv);

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{}
					@Override
					public void onProgressChanged(SeekBar arg0, int progress,
							boolean arg2) 
					{
						// Inverse of the mapping above: progress 25 gives 0.25 * 3,600,000 +
						// 400,000 = 1,300,000, shown as 1300kbps.
						int ibps = (int)((float)progress / 100 * (VIDEO_BPS_MAX - VIDEO_BPS_MIN) + VIDEO_BPS_MIN);
						tv_bps.setText(getText(R.string.bit_rate) + Integer.toString(ibps / 1000) + "kbps");
					}
				});

			    float fratio = prefs.getFloat("screenshare_effect_imgratio", 0.5f);
				TextView tv_imgsize = (TextView)layout.findViewById(R.id.ssadv_imgsize_tv);
				tv_imgsize.setText(getText(R.string.image_compress_ratio) + Integer.toString((int)(fratio * 100)) + "%");
				final SeekBar sb_imgsize = (SeekBar)layout.findViewById(R.id.ssadv_imgsize);
				// Maps the stored ratio onto 0 to 100; the default 0.5 gives 0.05 / 0.55 * 100 =
				// 9.09, truncated to 9.
				sb_imgsize.setProgress((int)((fratio - IMG_RATIO_MIN) / (IMG_RATIO_MAX - IMG_RATIO_MIN) * 100.0f));
				sb_imgsize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					TextView tv_imgsize = (TextView)layout.findViewById(R.id.ssadv_imgsize_tv);
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{}
					@Override
					public void onProgressChanged(SeekBar arg0, int progress,
							boolean arg2) 
					{
						// Progress 0 shows 45% and progress 100 shows 100%, the two ends of the
						// ratio range.
						float iimgratio = (float)progress / 100 * (IMG_RATIO_MAX - IMG_RATIO_MIN) + IMG_RATIO_MIN;
						tv_imgsize.setText(getText(R.string.image_compress_ratio) + Integer.toString((int)(100 * iimgratio)) + "%");
					}
				});
				
				Button btn = (Button)layout.findViewById(R.id.ssadv_ok);
				btn.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor edit = prefs.edit();
						// The saved values come from the seek bar positions, not from the labels,
						// using the same mappings as the listeners; commit writes them
						// synchronously before they are read back below.
						int ivbps = (int)((float)sb_bps.getProgress() / 100.0f * (VIDEO_BPS_MAX - VIDEO_BPS_MIN) + VIDEO_BPS_MIN);
						edit.putInt("screenshare_effect_bitrate", ivbps);
						float iimgratio = (float)sb_imgsize.getProgress() / 100 * (IMG_RATIO_MAX - IMG_RATIO_MIN) + IMG_RATIO_MIN;
						edit.putFloat("screenshare_effect_imgratio", iimgratio);
						edit.commit();
						// setValue persists customize, so the list's summary is then set to its
						// entry without a percent sign.
						m_lp_sseffect.setValue("customize");
						m_lp_sseffect.setSummary(m_lp_sseffect.getEntry());
						
					    // Reads back the values just committed to build the advanced summary in
					    // the form bitrate kbps@ratio percent.
					    int ibps = prefs.getInt("screenshare_effect_bitrate", VIDEO_BPS_MIN);
					    float fratio = prefs.getFloat("screenshare_effect_imgratio", 0.5f);
					    m_ss_advances_pre.setSummary(Integer.toString(ibps / 1000) + 
					    		"kbps@" + Integer.toString((int)(fratio * 100.0f)) + "%");
						
						dialog.dismiss();
					}
				});

				Button btn1 = (Button)layout.findViewById(R.id.ssadv_cancel);
				btn1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						dialog.dismiss();
					}
				});

				// The layout fills the dialog's width and wraps its height.
				dialog.addContentView(layout, new WindowManager.LayoutParams( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
				dialog.show();		
			}
			else
			{
				// Opens the purchase page with the application context; no setting changes.
				HelperClass.gotoBuyVIPPage(getActivity().getApplicationContext());
			}
		}
		else if (preference == m_rd_advanced_pre)
		{
			// Same dialog and layout as above, but it reads and writes the remotedesktop_ keys and
			// updates the remote desktop entries.
			if (HelperClass.isVIPValid(getActivity()))
			{
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final Dialog dialog = new Dialog(getActivity(), R.style.AppTheme_Dialog);
				View layout = inflater.inflate(R.layout.ss_advsettingdlg, null);
				
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    int ibps = prefs.getInt("remotedesktop_effect_bitrate", VIDEO_BPS_MIN);
			    TextView tv_bps = (TextView)layout.findViewById(R.id.ssadv_vbitrate_tv);
				tv_bps.setText(getText(R.string.bit_rate) + Integer.toString(ibps / 1000) + "kbps");
				final SeekBar sb_bps = (SeekBar)layout.findViewById(R.id.ssadv_vbitrate);
				sb_bps.setProgress((int)((ibps - VIDEO_BPS_MIN) / (float)(VIDEO_BPS_MAX - VIDEO_BPS_MIN) * 100.0f));
				sb_bps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					TextView tv_bps = (TextView)layout.findViewById(R.id.ssadv_vbitrate_tv);

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{}
					@Override
					public void onProgressChanged(SeekBar arg0, int progress,
							boolean arg2) 
					{
						int ibps = (int)((float)progress / 100 * (VIDEO_BPS_MAX - VIDEO_BPS_MIN) + VIDEO_BPS_MIN);
						tv_bps.setText(getText(R.string.bit_rate) + Integer.toString(ibps / 1000) + "kbps");
					}
				});

			    float fratio = prefs.getFloat("remotedesktop_effect_imgratio", 0.5f);
				TextView tv_imgsize = (TextView)layout.findViewById(R.id.ssadv_imgsize_tv);
				tv_imgsize.setText(getText(R.string.image_compress_ratio) + Integer.toString((int)(fratio * 100)) + "%");
				final SeekBar sb_imgsize = (SeekBar)layout.findViewById(R.id.ssadv_imgsize);
				sb_imgsize.setProgress((int)((fratio - IMG_RATIO_MIN) / (IMG_RATIO_MAX - IMG_RATIO_MIN) * 100.0f));
				sb_imgsize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					TextView tv_imgsize = (TextView)layout.findViewById(R.id.ssadv_imgsize_tv);
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{}
					@Override
					public void onProgressChanged(SeekBar arg0, int progress,
							boolean arg2) 
					{
						float iimgratio = (float)progress / 100 * (IMG_RATIO_MAX - IMG_RATIO_MIN) + IMG_RATIO_MIN;
						tv_imgsize.setText(getText(R.string.image_compress_ratio) + Integer.toString((int)(100 * iimgratio)) + "%");
					}
				});
				
				Button btn = (Button)layout.findViewById(R.id.ssadv_ok);
				btn.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor edit = prefs.edit();
						int ivbps = (int)((float)sb_bps.getProgress() / 100.0f * (VIDEO_BPS_MAX - VIDEO_BPS_MIN) + VIDEO_BPS_MIN);
						edit.putInt("remotedesktop_effect_bitrate", ivbps);
						float iimgratio = (float)sb_imgsize.getProgress() / 100 * (IMG_RATIO_MAX - IMG_RATIO_MIN) + IMG_RATIO_MIN;
						edit.putFloat("remotedesktop_effect_imgratio", iimgratio);
						edit.commit();
						m_lp_rdeffect.setValue("customize");
						m_lp_rdeffect.setSummary(m_lp_rdeffect.getEntry());
						
					    // The local variables are reused to hold the values read back after the
					    // commit.
					    ivbps = prefs.getInt("remotedesktop_effect_bitrate", VIDEO_BPS_MIN);
					    iimgratio = prefs.getFloat("remotedesktop_effect_imgratio", 0.5f);
					    m_rd_advanced_pre.setSummary(Integer.toString(ivbps / 1000) + 
					    		"kbps@" + Integer.toString((int)(iimgratio * 100.0f)) + "%");
						
						dialog.dismiss();
					}
				});

				Button btn1 = (Button)layout.findViewById(R.id.ssadv_cancel);
				btn1.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						dialog.dismiss();
					}
				});

				dialog.addContentView(layout, new WindowManager.LayoutParams( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
				dialog.show();		
			}
			else
			{
				HelperClass.gotoBuyVIPPage(getActivity().getApplicationContext());
			}
		}
		// Returns false in every case, so the click is never reported as consumed.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Called for every key in the default preferences; only the two list keys are handled, so
		// saving bitrate or ratio alone changes no summary here.
		if (key.equals("screenshare_effect_list_preference"))
		{
			if (m_lp_sseffect.getValue().equals("customize"))
			{
				m_lp_sseffect.setSummary(m_lp_sseffect.getEntry());
				
			    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    int ibps = prefs.getInt("screenshare_effect_bitrate", VIDEO_BPS_MIN);
			    float fratio = prefs.getFloat("screenshare_effect_imgratio", 0.5f);
			    m_ss_advances_pre.setSummary(Integer.toString(ibps / 1000) + 
			    		"kbps@" + Integer.toString((int)(fratio * 100.0f)) + "%");
			}
			else
			{
				// Leaving customize clears the advanced summary but keeps the stored bitrate and
				// ratio for a later return to customize.
				m_lp_sseffect.setSummary(m_lp_sseffect.getEntry() + "%");
				m_ss_advances_pre.setSummary("");
			}
		}
		else if (key.equals("remotedesktop_effect_list_preference"))
		{
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if (m_lp_rdeffect.getValue().equals("customize"))
			{
				m_lp_rdeffect.setSummary(m_lp_rdeffect.getEntry());
				
			    int ibps = prefs.getInt("remotedesktop_effect_bitrate", VIDEO_BPS_MIN);
			    float fratio = prefs.getFloat("remotedesktop_effect_imgratio", 0.5f);
			    m_rd_advanced_pre.setSummary(Integer.toString(ibps / 1000) + 
			    		"kbps@" + Integer.toString((int)(fratio * 100.0f)) + "%");
			}
			else
			{
				m_lp_rdeffect.setSummary(m_lp_rdeffect.getEntry() + "%");
				m_rd_advanced_pre.setSummary("");
			}
			
		}
	}
}
