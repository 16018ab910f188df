package com.zenrimex.utilitytools;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ServerInfo;
import com.zenrimex.network.SocketConnection;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.ui.ContentLoadingProgressBarEx;
import com.zenrimex.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;

public final class TaskManagerActivity extends ConnectionStatusActivity {

    private SocketConnection client;
    private ProcessInfo pendingEndTask;
    private boolean paused;

    private void showSnackbar(int messageId, int duration) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.container), messageId, duration);
        snackbar.getView().setBackgroundResource(R.drawable.snackbar_bg);
        snackbar.show();
    }

    private static final class ProcessInfo {
        private int pid;
        private long workingSet;
        private String name = "";
        private long cpuUsage;
        private String description = "";

        ProcessInfo() {
        }

        ProcessInfo(ProcessInfo processInfo) {
            pid = processInfo.pid;
            name = processInfo.name;
            description = processInfo.description;
            workingSet = processInfo.workingSet;
            cpuUsage = processInfo.cpuUsage;
        }
    }

    private final ArrayList<ProcessInfo> processInfoList = new ArrayList<>();

    private static final int PROGRESS_STATE_LOAD_FINISHED = 0;
    private static final int PROGRESS_STATE_END_TASK_SUCCESS = 1;
    private static final int PROGRESS_STATE_END_TASK_FAILED = 2;

    private static final class ProcessListTask extends AsyncTask<Void, Integer, Boolean> {
        private final WeakReference<TaskManagerActivity> activityWeakReference;
        private final ArrayList<ProcessInfo> processes;

        ProcessListTask(TaskManagerActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
            processes = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            TaskManagerActivity activity = this.activityWeakReference.get();
            if (activity == null) {
                return false;
            }
            // Reset here because onPause sets it to true; onResume starts a new task on each
            // return to the screen.
            activity.paused = false;

            UdpConnection udp = ConnectionMaintainService.Companion.getUdpNetwork();
            if (udp == null) {
                return false;
            }
            ServerInfo server = udp.getConnectedServer();
            if (server == null) {
                return false;
            }
            InetAddress address = server.getInetAddress();
            if (address == null) {
                return false;
            }

            try {
                // The single byte is sent over UDP first so the server opens the TCP side; the
                // same buffer is then reused as the one-byte command for each request.
                byte[] buffer = {35};
                if (!udp.sendConfirmedToServer(buffer)) {
                    return false;
                }
                // The TCP port is fixed and must match the server; the address is the one the UDP
                // link is already using.
                activity.client = new SocketConnection(address, 28453);

                requestLoop:
                while (!activity.paused) {
                    SocketConnection client = activity.client;
                    // client is only set to null by nothing here, so this branch does not normally
                    // run; if it did, the loop would spin without blocking.
                    if (client == null) {
                        continue;
                    }

                    // A pending end-task request takes the place of one list request, so at most
                    // one kill is sent between two list refreshes.
                    if (activity.pendingEndTask == null) {
                        // Command 0 requests the full list; the server must answer with a 0 byte
                        // before the entries or the task fails.
                        buffer[0] = 0;
                        client.write(buffer);

                        byte command = client.readByte();
                        if (command != 0) {
                            return false;
                        }
                    } else {
                        // end task
                        ProcessInfo pendingProcess = activity.pendingEndTask;
                        // pendingEndTask is set from the UI thread, so it is read once into a
                        // local and the local is used for the whole request.
                        if (pendingProcess == null) {
                            continue;
                        }
                        // Command 1 is end task: the pid goes as an int, then the name as a
                        // string, and one status byte comes back where 0 means success.
                        buffer[0] = 1;
                        client.write(buffer);
                        client.writeInt(pendingProcess.pid);
                        client.writeString(pendingProcess.name);

                        // Cleared before the reply is read so the same process is not sent again
                        // if the loop repeats; a later tap in the dialog may set a new value.
                        activity.pendingEndTask = null;

                        byte success = client.readByte();
                        if (success == 0) {
                            publishProgress(PROGRESS_STATE_END_TASK_SUCCESS);
                        } else {
                            publishProgress(PROGRESS_STATE_END_TASK_FAILED);
                        }
                        continue;
                    }
                    // The list is rebuilt from scratch on each poll; entries only reach the UI
                    // when the end marker (3) arrives and onProgressUpdate copies them.
                    processes.clear();
                    while (true) {
                        ProcessInfo process = new ProcessInfo();
                        byte action = client.readByte();
                        // A 0 tag starts an entry with its pid; 3 means the list is complete. Any
                        // other tag leaves pid at 0 and reads on as if it were the name tag.
                        if (action == 0) {
                            process.pid = client.readInt();
                        } else if (action == 3) {
                            // whole list received, poll again after a pause
                            publishProgress(PROGRESS_STATE_LOAD_FINISHED);
                            // The one-second sleep sets the refresh rate; a pause in the meantime
                            // is seen by the loop check when it resumes.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue requestLoop;
                        }

                        action = client.readByte();
                        // Tag 2 carries a string and tag 1 a long; a field with another tag keeps
                        // its default ("" or 0).
                        if (action == 2) {
                            process.name = client.readString();
                        }

                        action = client.readByte();
                        if (action == 2) {
                            process.description = client.readString();
                        }

                        action = client.readByte();
                        if (action == 1) {
                            process.workingSet = client.readLong();
                        }

                        action = client.readByte();
                        if (action == 1) {
                            process.cpuUsage = client.readLong();
                        }

                        processes.add(process);

                        // skip up to the entry separator
                        while (action != 3) {
                            action = client.readByte();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // The reference is weak so a task still blocked on the socket does not keep a finished
            // activity alive.
            if (success == null) {
                return;
            }

            TaskManagerActivity activity = this.activityWeakReference.get();
            if (activity == null) {
                return;
            }
            SocketConnection client = activity.client;
            if (client != null) {
                client.close();
            }

            // A failure after onPause is expected, because closing the socket there makes the
            // blocking read throw, so no error is shown and the activity stays open.
            if (!success && !activity.paused) {
                Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            TaskManagerActivity activity = this.activityWeakReference.get();
            if (activity == null) {
                return;
            }

            Integer state = values[0];
            if (state == null) {
                return;
            }
            switch (state) {
                case PROGRESS_STATE_END_TASK_SUCCESS: // end task success
                    activity.showSnackbar(R.string.end_task_success, Snackbar.LENGTH_LONG);
                    break;
                case PROGRESS_STATE_END_TASK_FAILED: // end task failed
                    activity.showSnackbar(R.string.end_task_failed, Snackbar.LENGTH_LONG);
                    break;
                case PROGRESS_STATE_LOAD_FINISHED: { // caught process list
                    ContentLoadingProgressBarEx progressBar = activity.progressBar;
                    if (progressBar != null) {
                        progressBar.hide();
                    }
                    activity.processInfoList.clear();

                    // Each entry is copied because the background thread clears and refills
                    // processes on the next poll; the adapter must only see processInfoList, which
                    // is touched on the UI thread.
                    for (ProcessInfo it : processes) {
                        ProcessInfo newProcess = new ProcessInfo(it);
                        activity.processInfoList.add(newProcess);
                    }

                    ProcessAdapter adapter = activity.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final class ProcessAdapter extends RecyclerView.Adapter<ProcessAdapter.ProcessViewHolder> {

        public final class ProcessViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView name;
            private final TextView description;
            private final TextView workingSet;
            private final TextView cpuUsage;

            public ProcessViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                name = (TextView) itemView.findViewById(R.id.name);
                description = (TextView) itemView.findViewById(R.id.description);
                workingSet = (TextView) itemView.findViewById(R.id.working_set);
                cpuUsage = (TextView) itemView.findViewById(R.id.cpu_usage);
            }

            @Override
            public void onClick(View v) {
                RecyclerView processList = getProcessList();
                if (processList == null) {
                    return;
                }
                int position = processList.getChildAdapterPosition(v);
                // The position is taken from the clicked view at click time, so it indexes the
                // list as last copied in onProgressUpdate.
                final ProcessInfo info = processInfoList.get(position);

                new AlertDialog.Builder(TaskManagerActivity.this)
                        .setTitle(R.string.task_manager)
                        .setMessage(getString(R.string.end_task_hint) + info.name + "?")
                        .setPositiveButton(R.string.end_task, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only records the request; the background loop sends it on its
                                // next pass, and a later choice before that replaces this one.
                                pendingEndTask = info;
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }
        }

        @Override
        public ProcessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.process_info, parent, false);

            return new ProcessViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ProcessViewHolder holder, int position) {
            ProcessInfo info = processInfoList.get(position);

            holder.name.setText(info.name);
            holder.description.setText(info.description);
            // formatFileSize returns the number and its unit as separate strings, joined here with
            // no space.
            String[] sizes = AppUtils.formatFileSize(info.workingSet);
            holder.workingSet.setText(sizes[0] + sizes[1]);
            holder.cpuUsage.setText(String.valueOf(info.cpuUsage) + "%");
        }

        @Override
        public int getItemCount() {
            return processInfoList.size();
        }

    }

    private ContentLoadingProgressBarEx progressBar;
    private RecyclerView processList;
    private ProcessAdapter adapter;

    public final RecyclerView getProcessList() {
        return processList;
    }

    public final ProcessAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so the views inflated below use it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_task_manager);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_36px);
        }

        progressBar = (ContentLoadingProgressBarEx) findViewById(R.id.progress_bar);

        processList = (RecyclerView) findViewById(R.id.process_list);
        if (processList != null) {
            processList.setLayoutManager(new LinearLayoutManager(this, LinearLayout.VERTICAL, false));
        }
        if (processList != null) {
            processList.addItemDecoration(new DividerItemDecoration(this, LinearLayout.VERTICAL));
        }
        adapter = new ProcessAdapter();
        if (processList != null) {
            processList.setAdapter(adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Setting the flag and closing the socket together stops the loop: the flag ends it at the
        // next check and the close breaks any blocking read.
        paused = true;
        if (client != null) {
            client.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (progressBar != null) {
            progressBar.show();
        }
        new ProcessListTask(this).execute();
    }

}
