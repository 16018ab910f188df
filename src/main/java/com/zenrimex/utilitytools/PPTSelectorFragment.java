package com.zenrimex.utilitytools;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.network.ServerInfo;
import com.zenrimex.network.SocketConnection;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the presentations open in PowerPoint on the PC; a tap opens PPTViewer on it. The data
 * link made here (TCP 28452 over Wi-Fi, the Bluetooth link itself otherwise) is what PPTViewer
 * reads through Companion.getConnection().
 */
public final class PPTSelectorFragment extends Fragment {
    private static NetworkConnection connection;

    private final List<String> presentationNames = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private TextView messageView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pptselector, container, false);
        messageView = (TextView) view.findViewById(R.id.pptsel_msg);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        ListView listView = (ListView) view.findViewById(R.id.list);
        adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1, presentationNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The presentation id is its index in the list the PC sent.
                Intent intent = new Intent(getActivity(), PPTViewer.class);
                intent.putExtra("presentation id", position);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new ConnectTask(this).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkConnection conn = connection;
        if (conn != null) {
            if (ConnectionMaintainService.Companion.getConnectionType() == 1) {
                conn.close();
            } else {
                // command 7: leave the PowerPoint mode on the shared Bluetooth link
                final byte[] close = {7};
                try {
                    conn.write(close);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        connection = null;
    }

    /**
     * Asks the PC for PowerPoint mode (command 23, link type, screen width and height), opens the
     * data link, then sends command 0 and reads the count byte and the UTF-16LE titles.
     */
    private static final class ConnectTask extends AsyncTask<Void, Void, List<String>> {
        private final WeakReference<PPTSelectorFragment> fragmentRef;
        private final DisplayMetrics metrics = new DisplayMetrics();

        ConnectTask(PPTSelectorFragment fragment) {
            fragmentRef = new WeakReference<PPTSelectorFragment>(fragment);
            fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        @Override
        protected void onPreExecute() {
            PPTSelectorFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            byte[] connectAction = new byte[11];
            connectAction[0] = 23;
            AppUtils.writeInt(metrics.widthPixels, connectAction, 2);
            AppUtils.writeInt(metrics.heightPixels, connectAction, 6);
            NetworkConnection command = ConnectionMaintainService.Companion.getCurrentConnection();
            if (command == null) {
                return null;
            }
            boolean wifi = ConnectionMaintainService.Companion.getConnectionType() == 1;
            UdpConnection udp = ConnectionMaintainService.Companion.getUdpNetwork();
            if (wifi) {
                connectAction[1] = 3;
                if (udp == null) {
                    return null;
                }
                udp.setTimeout(1000);
            } else {
                connectAction[1] = 2;
            }
            byte[] readFlag = {0};
            int counter = 0;
            // resend until the PC answers 4 (ready) or 5 receive timeouts have passed
            do {
                try {
                    command.write(connectAction);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    command.readAvailable(readFlag);
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    counter++;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                if (readFlag[0] == 4) {
                    return receiveTitles(wifi ? udp : null, command);
                }
            } while (counter < 5);
            return null;
        }

        /** Opens the data link (TCP 28452 over Wi-Fi, else the command link) and reads the titles. */
        private List<String> receiveTitles(UdpConnection udp, NetworkConnection command) {
            try {
                NetworkConnection dataConnection = command;
                if (udp != null) {
                    ServerInfo server = udp.getConnectedServer();
                    InetAddress address = server != null ? server.getInetAddress() : null;
                    if (address == null) {
                        return null;
                    }
                    dataConnection = new SocketConnection(address, 28452);
                }
                connection = dataConnection;

                final byte[] init = {0};
                dataConnection.write(init);
                byte[] count = new byte[1];
                dataConnection.readFully(count, 1);
                if (count[0] < 0) {
                    throw new IOException("Invalid presentation count: " + count[0]);
                }
                List<String> names = new ArrayList<String>();
                for (int i = 0; i < count[0]; i++) {
                    names.add(dataConnection.readString());
                }
                return names;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> names) {
            PPTSelectorFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.GONE);
            }
            FragmentActivity activity = fragment.getActivity();
            if (names == null) {
                if (activity != null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.main_connect_toast_failed, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
                return;
            }
            fragment.presentationNames.clear();
            fragment.presentationNames.addAll(names);
            fragment.adapter.notifyDataSetChanged();
            if (names.isEmpty()) {
                fragment.messageView.setText(R.string.ppt_notfound);
                fragment.messageView.setVisibility(View.VISIBLE);
            } else {
                fragment.messageView.setVisibility(View.GONE);
            }
        }
    }

    public static final PPTSelectorFragment.Companion Companion = new PPTSelectorFragment.Companion();

    public static final class Companion {
        private Companion() {
        }

        public final NetworkConnection getConnection() {
            return PPTSelectorFragment.connection;
        }
    }
}
