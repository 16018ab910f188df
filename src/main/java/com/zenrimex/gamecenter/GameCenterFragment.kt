/*
 * Shows the game devices reported by the connected host and lets the user launch one of their
 * games. On resume, unless the connection type is 2 or there is no connection, HostConnectTask
 * opens a socket to the host, asks for the device list and then replaces, on the UI thread, the
 * list that backs the adapter. Tapping an entry shows the progress bar and runs LaunchGameTask,
 * which sends the device id and the chosen game id over the same socket. It then reports the
 * host's answer with a snackbar. Both tasks use the socket field, which onPause closes and the
 * next list request replaces.
 */
package com.zenrimex.gamecenter

import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.zenrimex.core.MainActivity
import com.zenrimex.core.R
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.SocketConnection
import com.zenrimex.ui.ContentLoadingProgressBarEx
import com.zenrimex.ui.MToolbar
import java.io.IOException
import java.lang.ref.WeakReference

class GameCenterFragment : Fragment() {
    private var viewCache: HashMap<Int, View>? = null
    private var progressBar: ContentLoadingProgressBarEx? = null

    /**
     * Written by HostConnectTask on a background thread, reused by LaunchGameTask and closed in
     * onPause; it stays null until a list request gets as far as opening a connection.
     */
    private var socket: SocketConnection? = null

    /**
     * This is the adapter's backing list. It is changed only in HostConnectTask.onPostExecute,
     * always followed by notifyDataSetChanged.
     */
    private val games = ArrayList<GameDevice>()
    private val adapter = GameListAdapter(games, object : GameCenterFragment.GameItemListener {
        override fun onItemClick(item: GameDevice, position: Int) {
            Log.e("GameCenter", "onListFragmentInteraction: $item, $position")
            progressBar?.show()
            // The device and position are packed into one Array<Any?>, which LaunchGameTask
            // unpacks from params[0] by index. Index 0 holds the GameDevice and index 1 the Int
            // position, which is then used as an index into that device's games.
            LaunchGameTask(this@GameCenterFragment).execute(arrayOf(item, position))
        }
    })

    /**
     * Called by GameListAdapter for a tapped entry; the fragment's implementation starts a launch.
     */
    interface GameItemListener {
        fun onItemClick(item: GameDevice, position: Int)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_gameitem_list, container, false)

        progressBar = view.findViewById(R.id.progress_bar)

        // Set the adapter
        val context = view.context
        if (context != null) {
            val recyclerView = view.findViewById<RecyclerView>(R.id.list)!!
            recyclerView.layoutManager = LinearLayoutManager(context)
            // Headers come from adapter.findItemAt, read as the GameDevice at index 0 and the Int
            // section index and span at 1 and 2. A wrongly typed entry falls back to 0 or to an
            // empty title.
            recyclerView.addItemDecoration(StickyHeaderDecoration(context, object : StickyHeaderDecoration.HeaderCallback {
                override fun getSectionIndex(position: Int): Int {
                    return adapter.findItemAt(position)[1] as? Int ?: 0
                }

                override fun getSectionSpan(position: Int): Int {
                    return adapter.findItemAt(position)[2] as? Int ?: 0
                }

                override fun getSectionTitle(position: Int): String {
                    return (adapter.findItemAt(position)[0] as? GameDevice)?.name ?: ""
                }
            }))

            recyclerView.adapter = adapter
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            // Swaps the toolbar content for the game center toolbar under the tag gc_toolbar_fg;
            // nothing happens if the activity has no MToolbar with that id.
            it.findViewById<MToolbar>(R.id.toolbar)?.replaceFragment(it, GameCenterToolbarFragment.newInstance(), "gc_toolbar_fg")
        }
    }

    /**
     * Toolbar content for this screen; it only inflates its layout.
     */
    class GameCenterToolbarFragment : Fragment() {
        private var viewCache: HashMap<Int, View>? = null

        override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(R.layout.fragment_game_center_toolbar, container, false)
            return view
        }

        companion object {
            fun newInstance(): GameCenterToolbarFragment {
                val fragment = GameCenterToolbarFragment()
                val args = Bundle()
                fragment.arguments = args
                return fragment
            }
        }

        fun clearViewCache() {
            viewCache?.clear()
        }

        override fun onDestroyView() {
            super.onDestroyView()
            clearViewCache()
        }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        fun newInstance(): GameCenterFragment {
            val fragment = GameCenterFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onResume() {
        super.onResume()

        when {
            // Connection type 2 only gets a not-supported hint, and a missing connection only
            // shakes the no-connection view. In both cases no list request starts and the progress
            // bar is not shown.
            ConnectionMaintainService.Companion.getConnectionType().toInt() == 2 -> (activity as? MainActivity)?.showSnackbar(R.string.fucntion_not_support_bth, Toast.LENGTH_SHORT)
            !ConnectionMaintainService.Companion.isConnected() -> (activity as? MainActivity)?.shakeNoConnectionView()
            else -> {
                progressBar?.show()
                HostConnectTask(this@GameCenterFragment).execute()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Closing here means every return to the foreground reconnects, because HostConnectTask
        // opens a new socket each time.
        this@GameCenterFragment.socket?.close()
    }

    private class HostConnectTask internal constructor(context: GameCenterFragment) : AsyncTask<Void, Void, Boolean>() {

        /**
         * The weak reference lets the fragment be collected while the task runs. If it is gone,
         * doInBackground returns false and onPostExecute returns without touching the UI.
         */
        private val fragmentRef: WeakReference<GameCenterFragment> = WeakReference(context)
        private val newGames = ArrayList<GameDevice>()

        override fun doInBackground(vararg voids: Void?): Boolean {
            val mGameCenterFragment = fragmentRef.get() ?: return false
            val hostAddress = ConnectionMaintainService.Companion.getUdpNetwork()?.connectedServer?.inetAddress ?: return false

            try {
                // The previous socket is closed first, so reconnecting on each resume does not
                // leave an earlier connection open.
                mGameCenterFragment.socket?.close()
                if (ConnectionMaintainService.Companion.getUdpNetwork() != null)
                    mGameCenterFragment.socket = SocketConnection(hostAddress, 28459)
                // The list request is the single byte 0. The reply is an item count followed by
                // that many typed items.
                mGameCenterFragment.socket?.write(kotlin.ByteArray(1, { 0 }))
                // A null count, as when the field holds no socket, ends the task with false.
                val itemNum = mGameCenterFragment.socket?.readInt() ?: return false
                // Items are collected into a separate list and copied into the shared list on the
                // UI thread only on success, so any failure leaves the previous entries in place.
                for (i in 0 until itemNum) {
                    val itemType = mGameCenterFragment.socket?.readByte() ?: return false
                    // Only type 0x01 is parsed: device id, name, game count, then that many game
                    // id strings. For example, count 1 followed by type 1, an id, a name, 2 and
                    // two game ids yields one device with two games. Any null read returns false.
                    when (itemType) {
                        0x01.toByte() -> {
                            val id = mGameCenterFragment.socket?.readString() ?: return false
                            val name = mGameCenterFragment.socket?.readString() ?: return false
                            val gamesNum = mGameCenterFragment.socket?.readInt() ?: return false
                            val gameItem = GameDevice(itemType.toInt(), id, name)
                            newGames.add(gameItem)
                            for (j in 0 until gamesNum) {
                                gameItem.addGame(mGameCenterFragment.socket?.readString() ?: return false)
                            }
                        }
                    }
                }

                return true
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return false
        }

        override fun onPostExecute(success: Boolean?) {
            super.onPostExecute(success)

            if (success != null) {
                val mGameCenterFragment = fragmentRef.get() ?: return
                // The bar is hidden on both outcomes. A failure keeps the old list and shows the
                // update-host hint.
                mGameCenterFragment.progressBar?.hide()

                if (success) {
                    mGameCenterFragment.games.clear()
                    mGameCenterFragment.games.addAll(newGames)
                    mGameCenterFragment.adapter.notifyDataSetChanged()
                } else
                    (mGameCenterFragment.activity as? MainActivity)?.showSnackbar(R.string.update_host_hint_short, Toast.LENGTH_SHORT)
            }
        }
    }

    private class LaunchGameTask internal constructor(context: GameCenterFragment) : AsyncTask<Array<Any?>, Void, Boolean>() {

        private val fragmentRef: WeakReference<GameCenterFragment> = WeakReference(context)

        override fun doInBackground(vararg params: Array<Any?>): Boolean {
            val mGameCenterFragment = fragmentRef.get() ?: return false
            // Both values come from the array built in the click listener. A wrong type, or a
            // position not below the device's game count, returns false before anything is
            // written.
            val gameItem = params[0][0] as? GameDevice ?: return false
            val gamePosition = params[0][1] as? Int ?: return false
            if (gamePosition < gameItem.games.size) {
                val gameId = gameItem.games[gamePosition]
                try {
                    // The launch request is byte 1 followed by the device id and the game id as
                    // strings. The host answers with one status byte, and 0x00 counts as failure.
                    mGameCenterFragment.socket?.write(kotlin.ByteArray(1, { 1 }))
                    mGameCenterFragment.socket?.writeString(gameItem.deviceId)
                    mGameCenterFragment.socket?.writeString(gameId)

                    val success = mGameCenterFragment.socket?.readByte()
                    return success == null || success != 0x00.toByte()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return false
        }

        override fun onPostExecute(success: Boolean?) {
            super.onPostExecute(success)
            if (success != null) {
                val mGameCenterFragment = fragmentRef.get() ?: return
                // On success the activity switches to the action_layouts navigation item before
                // the snackbar. The progress bar shown by the click is hidden whenever the
                // fragment still exists.
                if (success) {
                    (mGameCenterFragment.activity as? MainActivity)?.selectNavigationItem(R.id.action_layouts)
                    (mGameCenterFragment.activity as? MainActivity)?.showSnackbar(R.string.game_launch_success, Toast.LENGTH_SHORT)
                } else
                    (mGameCenterFragment.activity as? MainActivity)?.showSnackbar(R.string.launch_failed, Snackbar.LENGTH_SHORT)
                mGameCenterFragment.progressBar?.hide()
            }
        }
    }
}
