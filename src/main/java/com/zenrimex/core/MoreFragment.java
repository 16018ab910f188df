/*
 * Builds a menu screen that shows the current connection's device name and address above a list of
 * entries such as settings, about, scan and quit. onCreate swaps the host toolbar's content for a
 * MoreToolbarFragment, and onCreateView reads the static connection state held by
 * ConnectionMaintainService to fill the header before wiring the RecyclerView to MoreAdapter. The
 * adapter shows seven rows, or five when Config reports VIP. In the VIP case every position is
 * shifted by two, so rows 0 and 1 are never reached. Binding and click handling apply the same
 * shift, so the two switch statements must stay in step.
 */
package com.zenrimex.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrimex.network.BluetoothConnection;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ServerInfo;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.ui.MToolbar;
import com.zenrimex.util.AppUtils;

public final class MoreFragment extends Fragment {
    /**
     * Exposes newInstance, which is the way this fragment is created elsewhere.
     */
    public static final Companion Companion = new Companion();

    /**
     * Set only in onCreateView while an activity is attached. The row click listener reads it to
     * turn a clicked view into a position, and ignores clicks while it is null.
     */
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        AppCompatTextView pcName = (AppCompatTextView) view.findViewById(R.id.pc_name);
        TextView address = (TextView) view.findViewById(R.id.address);

        // Connection type 1 is paired with the UDP connection and the "wifi" label, and type 2
        // with the Bluetooth connection. If neither matches, or the UDP link is not connected,
        // both header views keep their layout defaults.
        if (ConnectionMaintainService.Companion.getConnectionType() == 1 && ConnectionMaintainService.Companion.getUdpNetwork() != null) {
            if (ConnectionMaintainService.Companion.getUdpNetwork().isConnected()) {
                UdpConnection udpNetwork = ConnectionMaintainService.Companion.getUdpNetwork();
                // The service getter is read again and null-checked each time. If the server or
                // its name is missing, setText(null) leaves the name view empty.
                ServerInfo connectedServer = udpNetwork != null ? udpNetwork.getConnectedServer() : null;
                pcName.setText(connectedServer != null ? connectedServer.getName() : null);
                UdpConnection udpServer = ConnectionMaintainService.Companion.getUdpNetwork();
                // Java string concatenation turns a null address into the literal text "wifi:
                // null" rather than failing.
                String addr = "wifi: " + (udpServer != null ? udpServer.getServerAddress() : null);
                address.setText(addr);
            }
        } else if (ConnectionMaintainService.Companion.getConnectionType() == 2 && ConnectionMaintainService.Companion.getBluetoothNetwork() != null) {
            // Unlike the UDP branch, there is no isConnected check here, so the header is filled
            // whenever a Bluetooth connection object exists.
            BluetoothConnection bluetoothNetwork = ConnectionMaintainService.Companion.getBluetoothNetwork();
            pcName.setText(bluetoothNetwork != null ? bluetoothNetwork.getDeviceName() : null);
            BluetoothConnection bluetoothDevice = ConnectionMaintainService.Companion.getBluetoothNetwork();
            String addr = "Bluetooth: " + (bluetoothDevice != null ? bluetoothDevice.getDeviceAddress() : null);
            address.setText(addr);
        }

        // The list is only configured when the fragment is attached. Otherwise the inflated view
        // is returned with an empty list.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            recyclerView = (RecyclerView) view.findViewById(R.id.list_item);
            if (recyclerView != null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            }

            // The vertical divider matches the LinearLayoutManager's default vertical orientation.
            DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
            if (recyclerView != null) {
                recyclerView.addItemDecoration(divider);
            }

            if (recyclerView != null) {
                // A new adapter is created with each view. Its item count is read from Config, so
                // a VIP change shows up the next time the view is created.
                recyclerView.setAdapter(new MoreAdapter());
            }
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so the toolbar is swapped before the list is built.
        // The swap only happens when the host is a ConnectionStatusActivity that has a toolbar
        // view, and the fragment is registered under the tag "more_toolbar_fg".
        FragmentActivity hostActivity = getActivity();
        ConnectionStatusActivity activity = hostActivity instanceof ConnectionStatusActivity ? (ConnectionStatusActivity) hostActivity : null;
        if (activity != null) {
            MToolbar toolbar = (MToolbar) activity.findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.replaceFragment(activity, MoreToolbarFragment.Companion.newInstance(), "more_toolbar_fg");
            }
        }
    }

    /**
     * Holds no state and only inflates the toolbar layout shown while this screen is open.
     */
    public static final class MoreToolbarFragment extends Fragment {
        public static final Companion Companion = new Companion();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_more_toolbar, container, false);
        }

        public static final class Companion {
            private Companion() {
            }

            /**
             * The argument bundle is empty, and nothing in the shown code reads it.
             */
            public final MoreToolbarFragment newInstance() {
                Bundle args = new Bundle();
                MoreToolbarFragment fragment = new MoreToolbarFragment();
                fragment.setArguments(args);
                return fragment;
            }
        }
    }

    public final class MoreAdapter extends RecyclerView.Adapter<MoreAdapter.ItemViewHolder> {
        @Override
        public int getItemCount() {
            // Returning 5 for VIP drops the first two logical rows, because both onBindViewHolder
            // and the click handler add 2 to the position. For example, VIP position 4 maps to
            // index 6, the quit row.
            if (Config.INSTANCE.isVIP(MoreFragment.this.getContext())) {
                return 5;
            } else {
                return 7;
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_list_item, parent, false);
            // The listener is attached once per created view and looks up the position at click
            // time, so a recycled view still maps to the row it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    RecyclerView list = recyclerView;
                    if (list == null) {
                        return;
                    }
                    // VIP users skip the first two (ad-related) entries
                    int index = list.getChildAdapterPosition(clickedView);
                    if (Config.INSTANCE.isVIP(MoreFragment.this.getContext())) {
                        index += 2;
                    }
                    // The context is captured as final because the dialog button listeners below
                    // use it. A detached fragment does nothing on click.
                    final Context context = MoreFragment.this.getContext();
                    if (context == null) {
                        return;
                    }
                    switch (index) {
                        // Only acts when the host is a MainActivity with a non-null ads manager.
                        // Otherwise the tap is silently ignored.
                        case 0: {
                            FragmentActivity hostActivity = MoreFragment.this.getActivity();
                            MainActivity activity = hostActivity instanceof MainActivity ? (MainActivity) hostActivity : null;
                            if (activity != null) {
                                IAdsManager adsManager = activity.getAdsManager();
                                if (adsManager != null) {
                                    adsManager.showRewardAds(activity);
                                }
                            }
                            break;
                        }
                        case 1:
                            AppUtils.openAppStore(context);
                            break;
                        case 2:
                            // The negative button opens a market page for a fixed package name.
                            // The positive button opens the URL from a string resource through an
                            // ACTION_VIEW intent.
                            new AlertDialog.Builder(context)
                                    .setMessage(R.string.try_presentation_remote_content)
                                    .setTitle(R.string.presentation_remote)
                                    .setNegativeButton(R.string.google_play, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // open google play
                                            AppUtils.openMarketPage(context, "com.zenrimex.presentation");
                                        }
                                    })
                                    .setPositiveButton(R.string.website, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // open website
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MoreFragment.this.getString(R.string.presentation_remote_url)));
                                            MoreFragment.this.startActivity(intent);
                                        }
                                    })
                                    .create()
                                    .show();
                            break;
                        case 3:
                            MoreFragment.this.startActivity(new Intent(MoreFragment.this.getActivity(), SettingsActivity.class));
                            break;
                        case 4:
                            MoreFragment.this.startActivity(new Intent(MoreFragment.this.getActivity(), AboutActivity.class));
                            break;
                        case 5: {
                            FragmentActivity activity = MoreFragment.this.getActivity();
                            if (activity != null) {
                                // The activity, not the fragment, starts ConnectionPage with
                                // request code 1, so the result arrives in the host activity's
                                // onActivityResult rather than in this fragment.
                                activity.startActivityForResult(new Intent(MoreFragment.this.getActivity(), ConnectionPage.class), 1);
                            }
                            break;
                        }
                        case 6:
                            // Passes the host activity to AppUtils.disconnectAndExit, which may
                            // receive null if the fragment is detached.
                            AppUtils.disconnectAndExit(MoreFragment.this.getActivity());
                            break;
                        default:
                            break;
                    }
                }
            });
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // The bind step uses the holder's adapter position with the same VIP offset as the
            // click handler, so the label shown and the action taken always agree.
            int index = holder.getAdapterPosition();
            if (Config.INSTANCE.isVIP(MoreFragment.this.getContext())) {
                index += 2;
            }
            Context context = MoreFragment.this.getContext();
            if (context == null) {
                return;
            }
            switch (index) {
                case 0:
                    // Rows 0 to 2 draw their text in secondaryColor, and rows 0 and 1 also tint
                    // the icon with it. Rows 3 to 6 set neither, so they keep whatever the view
                    // already has.
                    holder.getIconView().setColorFilter(ContextCompat.getColor(context, R.color.secondaryColor));
                    holder.getIconView().setImageResource(R.drawable.ic_play_circle_outline_white_36px);
                    holder.getTextView().setTextColor(ContextCompat.getColor(context, R.color.secondaryColor));
                    holder.getTextView().setText(R.string.watch_video_remove_ads);
                    break;
                case 1:
                    holder.getIconView().setColorFilter(ContextCompat.getColor(context, R.color.secondaryColor));
                    holder.getIconView().setImageResource(R.drawable.vip);
                    holder.getTextView().setTextColor(ContextCompat.getColor(context, R.color.secondaryColor));
                    holder.getTextView().setText(R.string.title_clearads);
                    break;
                case 2:
                    holder.getIconView().setImageResource(R.drawable.ic_presentation_remote);
                    holder.getTextView().setText(R.string.try_presentation_remote);
                    holder.getTextView().setTextColor(ContextCompat.getColor(context, R.color.secondaryColor));
                    break;
                case 3:
                    holder.getIconView().setImageResource(R.drawable.ic_settings_white_24dp);
                    holder.getTextView().setText(R.string.action_settings);
                    break;
                case 4:
                    holder.getIconView().setImageResource(R.drawable.ic_info_white_36px);
                    holder.getTextView().setText(R.string.about_title);
                    break;
                case 5:
                    holder.getIconView().setImageResource(R.drawable.ic_search_white_36px);
                    holder.getTextView().setText(R.string.scan);
                    break;
                case 6:
                    holder.getIconView().setImageResource(R.drawable.ic_exit_to_app_white_36px);
                    holder.getTextView().setText(R.string.mc_title_quit);
                    break;
                default:
                    break;
            }
        }

        /**
         * Looks up the icon and text views once per inflated row, so binding does not call
         * findViewById again.
         */
        public final class ItemViewHolder extends RecyclerView.ViewHolder {
            private final ImageView iconView;
            private final TextView textView;

            public ItemViewHolder(View view) {
                super(view);
                iconView = (ImageView) view.findViewById(R.id.icon);
                textView = (TextView) view.findViewById(R.id.text);
            }

            public final ImageView getIconView() {
                return iconView;
            }

            public final TextView getTextView() {
                return textView;
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns a fresh fragment with an empty argument bundle, mirroring MoreToolbarFragment's
         * factory.
         */
        public final MoreFragment newInstance() {
            Bundle args = new Bundle();
            MoreFragment fragment = new MoreFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
