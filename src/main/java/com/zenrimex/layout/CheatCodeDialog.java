/*
 * Builds a modal dialog that lists named controller input sequences and, when a row is tapped,
 * hands that row's sequence script to a GamepadReport. The nested Builder is the only way in,
 * because the dialog's constructor is private. build() inflates the layout, fills an in-memory
 * list of row maps, each holding a display label under "text" and a script under "code", and binds
 * that list to the ListView. It then wires the item click back into the same list. The caller
 * receives an unshown dialog and must show it itself.
 */
package com.zenrimex.layout;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenrimex.core.R;
import com.zenrimex.input.GamepadReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds no state or behaviour to Dialog; it exists so that only the Builder can construct it with
 * the dialog theme.
 */
public class CheatCodeDialog extends Dialog {

    /**
     * Private, so instances come only from Builder.build(), which also supplies the theme.
     */
    private CheatCodeDialog(Context context, int theme){
        super(context, theme);
    }

    /**
     * Holds the context used for inflation and strings, plus one GamepadReport that every dialog
     * built by this builder shares.
     */
    public static class Builder{
        Context context;
        /**
         * Created once per builder rather than per build() call, so several dialogs from one
         * builder send through the same object.
         */
        GamepadReport sender = new GamepadReport();
        public Builder(Context context){
            this.context = context;
        }

        /**
         * The steps run in this order: inflate, attach content, fill the list, bind the adapter,
         * configure the sender, then attach the click handler that reads both list and sender.
         */
        public CheatCodeDialog build() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Declared final because the anonymous OK listener below captures it to dismiss the
            // dialog.
            final CheatCodeDialog dialog = new CheatCodeDialog(context, R.style.AppTheme_Dialog);

            // Inflated with a null parent, so the root's own layout params are dropped; the
            // default WindowManager.LayoutParams passed to addContentView supply them instead.
            View layout = inflater.inflate(R.layout.cheatcode_selector, null);
            dialog.addContentView(layout, new WindowManager.LayoutParams());
            // The OK button only dismisses the dialog; it sends nothing and does not stop a script
            // already started.
            layout.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            ListView lv = (ListView)layout.findViewById(R.id.code_list);
            // Final so the item-click listener can read it; row order here is the display order,
            // and the click index relies on that.
            final List<Map<String, Object>> list = new ArrayList<>();
            // Each entry needs its own HashMap. The list stores references, so reusing one map
            // would leave every row showing and sending the last entry put into it.
            Map<String, Object> map = new HashMap<>();
            map.put("text", context.getText(R.string.flaming_bullets));
            // The "code" value is a comma-separated run of click(NAME) steps passed verbatim to
            // runScript. It is never shown, because the adapter below binds only "text".
            map.put("code", "click(LB), click(RB),click(X), click(RB), click(LEFT), click(RT), click(RB), click(LEFT), click(X), click(RIGHT), click(LB), click(LB)");
            list.add(map);

            // This reassignment to a fresh map is what keeps the previous row intact; the same
            // reason applies to every block below.
            map = new HashMap<>();
            map.put("text", context.getText(R.string.explosive_melee_attack));
            map.put("code", "click(RIGHT), click(LEFT), click(A), click(Y), click(RB), click(B), click(B), click(B), click(LT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.give_parachute));
            map.put("code", "click(LEFT), click(RIGHT), click(LB), click(LT), click(RB), click(RT), click(RT), click(LEFT), click(LEFT), click(RIGHT), click(LB)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.moon_gravity));
            map.put("code", "click(LEFT), click(LEFT), click(LB), click(RB), click(LB), click(RIGHT), click(LEFT), click(LB), click(LEFT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.drunk_mode));
            map.put("code", "click(Y), click(RIGHT), click(RIGHT), click(LEFT), click(RIGHT), click(X), click(B), click(LEFT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.recharge_ability));
            map.put("code", "click(A), click(A), click(X), click(RB), click(LB), click(A), click(RIGHT), click(LEFT), click(A)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.slow_motion));
            map.put("code", "click(Y), click(LEFT), click(RIGHT), click(RIGHT), click(X), click(RT), click(RB)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.skyfall_launches_you_into_the_sky));
            map.put("code", "click(LB), click(LT), click(RB), click(RT), click(LEFT), click(RIGHT), click(LEFT), click(RIGHT), click(LB), click(LT), click(RB), click(RT), click(LEFT), click(RIGHT), click(LEFT), click(RIGHT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_bmx));
            map.put("code", "click(LEFT), click(LEFT), click(RIGHT), click(RIGHT), click(LEFT), click(RIGHT), click(X), click(B), click(Y), click(RB), click(RT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_comet));
            map.put("code", "click(RB), click(B), click(RT), click(RIGHT), click(LB), click(LT), click(A), click(A), click(X), click(RB)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_pcj_600_motorcycle));
            map.put("code", "click(RB), click(RIGHT), click(LEFT), click(RIGHT), click(RT), click(LEFT), click(RIGHT), click(X), click(RIGHT), click(LT), click(LB), click(LB)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_sanchez_dirt_bike));
            map.put("code", "click(B), click(A), click(LB), click(B), click(B), click(LB), click(B), click(RB), click(RT), click(LT), click(LB), click(LB)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_rapid_gt));
            map.put("code", "click(RT), click(LB), click(B), click(RIGHT), click(LB), click(RB), click(RIGHT), click(LEFT), click(B), click(RT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_limo));
            map.put("code", "click(RT), click(RIGHT), click(LT), click(LEFT), click(LEFT), click(RB), click(LB), click(B), click(RIGHT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_trashmaster));
            map.put("code", "click(B), click(RB), click(B), click(RB), click(LEFT), click(LEFT), click(RB), click(LB), click(B), click(RIGHT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_buzzard_attack_helicopter));
            map.put("code", "click(B), click(B), click(LB), click(B), click(B), click(B), click(LB), click(LT), click(RB), click(Y), click(B), click(Y)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_stunt_plane));
            map.put("code", "click(B), click(RIGHT), click(LB), click(LT), click(LEFT), click(RB), click(LB), click(LB), click(LEFT), click(LEFT), click(A), click(Y)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.slow_motion_aiming));
            map.put("code", "click(X), click(LT), click(RB), click(Y), click(LEFT), click(X), click(LT), click(RIGHT), click(A)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.invincibility));
            map.put("code", "click(RIGHT),click(A),click(RIGHT),click(LEFT),click(RIGHT),click(RB), click(RIGHT),click(LEFT),click(A),click(Y)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.max_health_armor));
            map.put("code", "click(B), click(LB), click(Y), click(RT), click(A), click(X), click(B), click(RIGHT), click(X), click(LB), click(LB), click(LB)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.fast_run));
            map.put("code", "click(Y), click(LEFT), click(RIGHT), click(RIGHT), click(LT), click(LB), click(X)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.raise_wanted_level));
            map.put("code", "click(RB), click(RB), click(B), click(RT), click(LEFT), click(RIGHT), click(LEFT), click(RIGHT), click(LEFT), click(RIGHT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.lower_wanted_level));
            map.put("code", "click(RB), click(RB), click(B), click(RT), click(RIGHT), click(LEFT), click(RIGHT), click(LEFT), click(RIGHT), click(LEFT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.change_weather));
            map.put("code", "click(RT), click(A), click(LB), click(LB), click(LT), click(LT), click(LT), click(X)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.slippery_cars_drifting));
            map.put("code", "click(Y), click(RB), click(RB), click(LEFT), click(RB), click(LB), click(RT), click(LB)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.give_weapons));
            // The literal is split in two and joined by +, giving "...click(DOWN),click(X)..."
            // with no space after the comma, the same form as the entry above.
            map.put("code", "click(Y), click(RT), click(LEFT), click(LB), click(A), click(RIGHT), click(Y), click(DOWN)," +
                    "click(X), click(LB), click(LB), click(LB)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.super_jump));
            map.put("code", "click(LEFT), click(LEFT), click(Y), click(Y), click(RIGHT), click(RIGHT), click(LEFT), click(RIGHT), click(X), click(RB), click(RT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.fast_swim));
            map.put("code", "click(LEFT), click(LEFT), click(LB), click(RIGHT), click(RIGHT), click(RT), click(LEFT), click(LT), click(RIGHT)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.explosive_bullets));
            map.put("code", "click(RIGHT), click(X), click(A), click(LEFT), click(RB), click(RT), click(LEFT), click(RIGHT), click(RIGHT), click(LB), click(LB), click(LB)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_caddy));
            map.put("code", "click(B), click(LB), click(LEFT), click(RB), click(LT), click(A), click(RB), click(LB), click(B), click(A)");
            list.add(map);

            map = new HashMap<>();
            map.put("text", context.getText(R.string.spawn_duster));
            map.put("code", "click(RIGHT), click(LEFT), click(RB), click(RB), click(RB), click(LEFT), click(Y), click(Y), click(A), click(B), click(LB), click(LB)");
            list.add(map);

            // Binds only the "text" key to R.id.popup_item in each popup_listitem row. Values are
            // CharSequences from getText, so any styling in the string resources is kept.
            SimpleAdapter adapter = new SimpleAdapter(context, list,
                    R.layout.popup_listitem, new String[] { "text" },
                    new int[] { R.id.popup_item });
            lv.setAdapter(adapter);

            // Configured on every build() call, before any row can be clicked, so the first script
            // already runs with this setting.
            sender.setDelayEnabled(true);

            // The click position i indexes the same list the adapter was built from. That holds
            // only while the adapter's data is that list, unfiltered and unsorted.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Fetched per click rather than cached, so each tap sends the script of
                    // exactly the tapped row; for example, tapping the first row sends the
                    // twelve-step sequence above.
                    String code = (String) list.get(i).get("code");
                    sender.runScript(code);
                }
            });
            // Returned without calling show(), so showing the dialog and its lifetime are left to
            // the caller.
            return dialog;
        }
    }
}
