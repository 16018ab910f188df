/*
 * Hosts the main screen: a toolbar, a navigation drawer, and a content container whose fragment
 * the drawer listener swaps. onCreate wires the drawer and shows the home fragment by calling that
 * listener directly. It then sets up the drawer header according to HelperClass.isVIPValid and
 * starts ConnectionMaintainService if it is not already running. On every resume, checkConnection
 * sends the user to ConnectionPage when the service holds neither m_wifi_udp nor m_bth. Back first
 * closes the drawer, then returns from About or Settings to Home, and only then falls through to
 * the default behaviour.
 */
package com.zenrimex.vipportable;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenrimex.ui.MoActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends MoActivity {

    private static final String FRAGMENT_ABOUT = "fragment_about";
    public static final String FRAGMENT_HOME = "fragment_home";
    private static final String FRAGMENT_SETTINGS = "fragment_settings";

    DrawerLayout drawerLayout;

    /**
     * Handles every drawer item, but only Home, Settings and About set needCheck, so only they
     * change which item shows as checked.
     */
    NavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        // Item checked by the last page switch; it is unchecked when another page item is chosen,
        // so one page item stays checked at a time.
        MenuItem previousItem;

        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            boolean needCheck = false;


            switch (menuItem.getItemId()) {
                case R.id.home:
                    needCheck = true;
                    FragmentManager fm = getFragmentManager();
                    // Reuses the fragment already registered under the tag if there is one,
                    // otherwise creates it; replace then puts it into content_container under the
                    // same tag so the next lookup finds it.
                    HomeFragment homeFragment = (HomeFragment) fm.findFragmentByTag(FRAGMENT_HOME);
                    if (homeFragment == null)
                        homeFragment = HomeFragment.newInstance();
                    fm.beginTransaction().replace(R.id.content_container, homeFragment, FRAGMENT_HOME).commit();
                    break;
                case R.id.switch_pc:
                    // Switch PC shows a centred popup listing the host names from
                    // ConnectionMaintainService.m_hostList; needCheck stays false, so the checked
                    // item does not change.
                    View popupView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popup_list, null);
                    final PopupWindow popWnd = new PopupWindow(popupView,
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                    popWnd.setOutsideTouchable(true);
                    popWnd.setTouchable(true);
                    popWnd.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popWnd.setAnimationStyle(R.style.DialogAnimation);

                    ListView lv = (ListView) popupView.findViewById(R.id.list);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            if (ConnectionMaintainService.m_itype == 1) {
                                try {
                                    // SimpleAdapter reports each row's position as its id, so id
                                    // indexes m_hostList in the order the rows were built below.
                                    // The chosen host's address and name go into m_wifi_udp only
                                    // while m_itype is 1; any other value just dismisses the
                                    // popup. If the address cannot be resolved, the exception is
                                    // logged and both the address and the host name keep their
                                    // previous values.
                                    ConnectionMaintainService.m_wifi_udp.m_addr = InetAddress.getByName(ConnectionMaintainService.m_hostList.get((int) id).m_szaddr);
                                    ConnectionMaintainService.m_wifi_udp.m_hostname = ConnectionMaintainService.m_hostList.get((int) id).m_szhostname;
                                } catch (UnknownHostException e) {
                                    e.printStackTrace();
                                }
                            }
                            popWnd.dismiss();
                        }
                    });

                    // Each row map has the single key "text", which the adapter binds to
                    // R.id.popup_item.
                    List<Map<String, Object>> strdata = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < ConnectionMaintainService.m_hostList.size(); i++) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("text", ConnectionMaintainService.m_hostList.get(i).m_szhostname);
                        strdata.add(map);
                    }

                    lv.setAdapter(new SimpleAdapter(MainActivity.this, strdata, R.layout.popup_listitem,
                            new String[]{"text"}, new int[]{R.id.popup_item}));

                    // Anchoring to the decor view centres the popup over the whole window.
                    popWnd.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    break;
                case R.id.settings:
                    needCheck = true;
                    fm = getFragmentManager();
                    SettingsFragment settingsFragment = (SettingsFragment) fm.findFragmentByTag(FRAGMENT_SETTINGS);
                    if (settingsFragment == null)
                        settingsFragment = SettingsFragment.newInstance();
                    fm.beginTransaction().replace(R.id.content_container, settingsFragment, FRAGMENT_SETTINGS).commit();
                    break;
                case R.id.about:
                    needCheck = true;
                    fm = getFragmentManager();
                    AboutFragment aboutFragment = (AboutFragment) fm.findFragmentByTag(FRAGMENT_ABOUT);
                    if (aboutFragment == null)
                        aboutFragment = AboutFragment.newInstance();
                    fm.beginTransaction().replace(R.id.content_container, aboutFragment, FRAGMENT_ABOUT).commit();
                    break;
                case R.id.rate_app: {
                    // Send the user to the app page in google play
                    // note that the app package name is the same as the application id, so it can be used here
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ZenrimexApp.getAppContext().getPackageName()));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case R.id.feedback: {
                    char quote = '%';
                    // The subject uses '%' followed by "20", producing %20 escapes so that its
                    // spaces survive URI parsing.
                    Uri uri = Uri.parse("mailto:feedback@mailhost.example"
                            + "?subject=" + "[Android]"
                            + quote + "20" + "[Feedback" + quote + "20" + "from" + quote + "20" + "PC" + quote + "20" + "Remote]");

                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    try {
                        startActivity(it);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case R.id.help_center: {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.helper_center_url))));
                }
                break;
                case R.id.quit:
                    HelperClass.quitApp(MainActivity.this);
                    break;
            }
            // The drawer closes for every item, including Switch PC and the external links.
            drawerLayout.closeDrawers();
            if (previousItem != null && needCheck)
                previousItem.setChecked(false);
            if (needCheck) {
                menuItem.setChecked(true);
                previousItem = menuItem;
            }
            // Returning false stops NavigationView from marking the item itself; the checked state
            // is handled manually just above.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openfile_failed, R.string.close);
        // syncState matches the toolbar's drawer indicator to the drawer's current open or closed
        // state.
        actionBarDrawerToggle.syncState();
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        NavigationView navigationView = (NavigationView) findViewById(R.id.id_nv_menu);
        navigationView.setNavigationItemSelectedListener(onNavigationItemSelectedListener);
        navigationView.getMenu().findItem(R.id.home).setChecked(true);
        // Calling the listener directly commits the Home fragment at startup and records Home as
        // previousItem, so a later page switch unchecks it.
        onNavigationItemSelectedListener.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.home));

        // Without a valid VIP, tapping the header calls HelperClass.gotoBuyVIPPage; with one, the
        // header link is recoloured cyan and shows the app name instead.
        if (HelperClass.isVIPValid(getApplicationContext()) == false) {
            navigationView.getHeaderView(0)// For navigation drawer header view
                    .findViewById(R.id.navi_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelperClass.gotoBuyVIPPage(getApplicationContext());
                }
            });
        }
        else {
            TextView tvLink = (TextView) navigationView.getHeaderView(0).findViewById(R.id.id_link);
            tvLink.setTextColor(Color.CYAN);
            tvLink.setText(R.string.app_name);
        }

        // Starts the service only when HelperClass.IsServiceRunning, matched by class name,
        // reports it is not running.
        if (!HelperClass.IsServiceRunning(MainActivity.this, ConnectionMaintainService.class.getName())) {
            Intent it = new Intent(this, ConnectionMaintainService.class);
            this.startService(it);
        }
    }


    private void checkConnection() {
        // When both static connection fields of the service are null, the service is stopped, this
        // activity finishes and ConnectionPage starts in its place.
        if (ConnectionMaintainService.m_wifi_udp == null && ConnectionMaintainService.m_bth == null) {
            stopService(new Intent(MainActivity.this, ConnectionMaintainService.class));
            this.finish();
            Intent intent = new Intent(getApplicationContext(), ConnectionPage.class);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, cleared connection fields are noticed as soon as the
        // user returns to this screen.
        this.checkConnection();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        NavigationView navigationView = (NavigationView) findViewById(R.id.id_nv_menu);

        FragmentManager fm = getFragmentManager();
        // Order matters: an open drawer closes first. About or Settings in the container goes back
        // to Home through the listener, so the checked item updates as well. Any other fragment
        // lets the default back handling run.
        if (drawerLayout.isDrawerOpen(navigationView))
            drawerLayout.closeDrawers();
        else if (AboutFragment.class.isInstance(fm.findFragmentById(R.id.content_container))
                || SettingsFragment.class.isInstance(fm.findFragmentById(R.id.content_container)))
            onNavigationItemSelectedListener.onNavigationItemSelected(navigationView.getMenu().findItem(R.id.home));
        else
            super.onBackPressed();
    }

}
