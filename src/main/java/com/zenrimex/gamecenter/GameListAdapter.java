/*
 * Shows the games of several devices as one flat RecyclerView list, first in device order and then
 * in game order within each device. findItemAt maps a flat position back to a device and a game
 * index. Binding writes a 1-based number and the game title and wires the row's click to the
 * listener. The device list is read again on every count and lookup, so its changes appear once
 * the adapter is notified.
 */
package com.zenrimex.gamecenter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrimex.core.R;

import java.util.List;

public final class GameListAdapter extends RecyclerView.Adapter {
    private final List<GameDevice> devices;
    private final GameCenterFragment.GameItemListener listener;

    public GameListAdapter(List<GameDevice> gameDeviceList, GameCenterFragment.GameItemListener listener) {
        super();
        this.devices = gameDeviceList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The row count is the total number of games across all devices, not the number of
        // devices; devices with 2 and 3 games give 5 rows.
        int count = 0;
        for (GameDevice device : this.devices) {
            count += device.getGames().size();
        }
        return count;
    }

    /**
     * Inflated without attaching, so the RecyclerView can add the view itself.
     */
    public GameListAdapter.GameItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_gameitem, parent, false);
        return new GameListAdapter.GameItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindGameItem((GameListAdapter.GameItemViewHolder)viewHolder, position);
    }

    public void bindGameItem(GameListAdapter.GameItemViewHolder holder, int position) {
        // A position past the last game returns nulls in every slot, and the holder is then left
        // unbound.
        Object[] item = this.findItemAt(position);
        GameDevice device = (GameDevice)(!(item[0] instanceof GameDevice) ? null : item[0]);
        if (device != null) {
            Integer gameIndex = (Integer)(!(item[2] instanceof Integer) ? null : item[2]);
            if (gameIndex != null) {
                // The index counts within its device, so the numbering starts again at 1 for each
                // device.
                final int index = gameIndex;
                holder.setDevice(device);
                holder.getIdText().setText(String.valueOf(index + 1));
                holder.getContentText().setText(device.getGames().get(index));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        // The listener can be null, in which case clicks do nothing.
                        GameCenterFragment.GameItemListener itemListener = GameListAdapter.this.listener;
                        if (itemListener != null) {
                            itemListener.onItemClick(device, index);
                        }

                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder)this.createItemViewHolder(parent, viewType);
    }

    // Returns {device, device index, game index within the device} for an adapter position.
    public final Object[] findItemAt(int position) {
        int added = 0;
        Object[] retArray = new Object[] {null, null, null};
        int i = 0;
        for (GameDevice it : this.devices) {
            // With devices holding 2 and 3 games, position 3 fails the check for the first device
            // (2 > 3 is false), leaving added at 2 and i at 1. The second device then passes (5 >
            // 3), which gives the second device and game index 3 - 2 = 1.
            if (it.getGames().size() + added > position) {
                retArray[0] = it;
                retArray[1] = i;
                retArray[2] = position - added;
                break;
            }
            added += it.getGames().size();
            i += 1;
        }
        return retArray;
    }

    public final class GameItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView idText;
        private final TextView contentText;
        private GameDevice device;

        /**
         * Both text views are looked up once, when the holder is created, so binding does no
         * further view lookups.
         */
        public GameItemViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.id);
            this.idText = (TextView)findViewById;
            findViewById = view.findViewById(R.id.content);
            this.contentText = (TextView)findViewById;
        }

        public final TextView getIdText() {
            return this.idText;
        }

        public final TextView getContentText() {
            return this.contentText;
        }

        public final void setDevice(GameDevice device) {
            this.device = device;
        }

        @Override
        public String toString() {
            // Adds the shown game title to the default text, for debugging.
            StringBuilder builder = (new StringBuilder()).append(super.toString()).append(" '");
            TextView text = this.contentText;
            return builder.append(text.getText()).append("'").toString();
        }
    }
}
