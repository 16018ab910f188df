/*
 * Builds a dialog that lists named game cheats; tapping an entry sends that entry's button
 * sequence through a virtual gamepad. Builder.createDialog inflates the selector layout and fills
 * one list of maps, each pairing a localized label under "text" with a script string under "code".
 * It binds only the labels to the ListView and passes the matching script to the Builder's gamepad
 * when a row is tapped. Because one list backs both the adapter and the click handler, row
 * positions and script lookups stay aligned. The OK button is the only control wired here that
 * closes the dialog.
 */
package com.zenrimex.vipportable;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenrimex.devices.ZenrimexGamePad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Dialog subclass that adds only a themed constructor; all of its content is attached by
 * Builder.createDialog.
 */
public class GTACheatCodeDlg extends Dialog {


    /**
     * Passes the style resource straight to Dialog; createDialog always supplies
     * R.style.AppTheme_Dialog.
     */
    public GTACheatCodeDlg(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each Builder owns a single ZenrimexGamePad, and every list tap from the dialog it creates goes
     * through that instance.
     */
    public static class Builder {
        Context context;
        /**
         * Created once in the constructor, so simulateHumanInput, set true by the first
         * createDialog call, stays set for dialogs built later by the same Builder.
         */
        ZenrimexGamePad gamePad;

        public Builder(Context context) {
            gamePad = new ZenrimexGamePad();
            this.context = context;
        }

        /**
         * Each call builds a new dialog and a fresh entry list but reuses the same gamePad. The
         * dialog is not shown here, so the caller must call show() on the returned instance.
         */
        public GTACheatCodeDlg createDialog() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // instantiate the dialog with the custom Theme
            final GTACheatCodeDlg dialog = new GTACheatCodeDlg(context,
                    R.style.AppTheme_Dialog);
            // Inflated with a null parent, so the root's XML layout params are ignored. The params
            // passed to addContentView below (full width, wrapped height) decide the size instead.
            View layout = inflater.inflate(R.layout.cheatcode_selector, null);
            dialog.addContentView(layout, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));

            // set the ok button

            layout.findViewById(R.id.ok).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {

                            // This is the only close action wired here. Tapping a list row leaves
                            // the dialog open, so several codes can be sent in a row.
                            dialog.dismiss();

                        }
                    });

            // The cast assumes R.id.code_list in cheatcode_selector is a ListView; any other view
            // type there throws ClassCastException when the dialog is built.
            ListView codelist = (ListView) layout.findViewById(R.id.code_list);
            // Declared final because the click listener captures it. Its order is both the display
            // order and the index order used on taps, so entries can be reordered freely as long
            // as each keeps its own text and code together.
            final List<Map<String, Object>> strdata = new ArrayList<Map<String, Object>>();
            // Reused for every entry. Each block must assign a new HashMap before putting,
            // otherwise earlier list entries would be overwritten through the shared reference.
            Map<String, Object> map;

            map = new HashMap<String, Object>();
            // The keys "text" and "code" must match the adapter's from-array and the lookup in
            // onItemClick. An entry without "code" would pass null to runScript.
            map.put("text", context.getText(R.string.flaming_bullets));
            // Scripts are written as comma-separated click(...) steps naming gamepad buttons. They
            // are passed to runScript exactly as stored, so any new entry must follow the syntax
            // runScript accepts.
            map.put("code", "click(LB), click(RB),click(X), click(RB), click(LEFT), click(RT), click(RB), click(LEFT), click(X), click(RIGHT), click(LB), click(LB)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.explosive_melee_attack));
            map.put("code", "click(RIGHT), click(LEFT), click(A), click(Y), click(RB), click(B), click(B), click(B), click(LT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.give_parachute));
            map.put("code", "click(LEFT), click(RIGHT), click(LB), click(LT), click(RB), click(RT), click(RT), click(LEFT), click(LEFT), click(RIGHT), click(LB)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.moon_gravity));
            map.put("code", "click(LEFT), click(LEFT), click(LB), click(RB), click(LB), click(RIGHT), click(LEFT), click(LB), click(LEFT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.drunk_mode));
            map.put("code", "click(Y), click(RIGHT), click(RIGHT), click(LEFT), click(RIGHT), click(X), click(B), click(LEFT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.recharge_ability));
            map.put("code", "click(A), click(A), click(X), click(RB), click(LB), click(A), click(RIGHT), click(LEFT), click(A)");
            strdata.add(map);


            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.slow_motion));
            map.put("code", "click(Y), click(LEFT), click(RIGHT), click(RIGHT), click(X), click(RT), click(RB)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.skyfall_launches_you_into_the_sky));
            // This is the longest script, 16 clicks: the eight-step sequence LB, LT, RB, RT, LEFT,
            // RIGHT, LEFT, RIGHT written out twice.
            map.put("code", "click(LB), click(LT), click(RB), click(RT), click(LEFT), click(RIGHT), click(LEFT), click(RIGHT), click(LB), click(LT), click(RB), click(RT), click(LEFT), click(RIGHT), click(LEFT), click(RIGHT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_bmx));
            map.put("code", "click(LEFT), click(LEFT), click(RIGHT), click(RIGHT), click(LEFT), click(RIGHT), click(X), click(B), click(Y), click(RB), click(RT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_comet));
            map.put("code", "click(RB), click(B), click(RT), click(RIGHT), click(LB), click(LT), click(A), click(A), click(X), click(RB)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_pcj_600_motorcycle));
            map.put("code", "click(RB), click(RIGHT), click(LEFT), click(RIGHT), click(RT), click(LEFT), click(RIGHT), click(X), click(RIGHT), click(LT), click(LB), click(LB)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_sanchez_dirt_bike));
            map.put("code", "click(B), click(A), click(LB), click(B), click(B), click(LB), click(B), click(RB), click(RT), click(LT), click(LB), click(LB)");
            strdata.add(map);


            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_rapid_gt));
            map.put("code", "click(RT), click(LB), click(B), click(RIGHT), click(LB), click(RB), click(RIGHT), click(LEFT), click(B), click(RT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_limo));
            map.put("code", "click(RT), click(RIGHT), click(LT), click(LEFT), click(LEFT), click(RB), click(LB), click(B), click(RIGHT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_trashmaster));
            map.put("code", "click(B), click(RB), click(B), click(RB), click(LEFT), click(LEFT), click(RB), click(LB), click(B), click(RIGHT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_buzzard_attack_helicopter));
            map.put("code", "click(B), click(B), click(LB), click(B), click(B), click(B), click(LB), click(LT), click(RB), click(Y), click(B), click(Y)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_stunt_plane));
            map.put("code", "click(B), click(RIGHT), click(LB), click(LT), click(LEFT), click(RB), click(LB), click(LB), click(LEFT), click(LEFT), click(A), click(Y)");
            strdata.add(map);


            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.slow_motion_aiming));
            map.put("code", "click(X), click(LT), click(RB), click(Y), click(LEFT), click(X), click(LT), click(RIGHT), click(A)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.invincibility));
            map.put("code", "click(RIGHT),click(A),click(RIGHT),click(LEFT),click(RIGHT),click(RB), click(RIGHT),click(LEFT),click(A),click(Y)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.max_health_armor));
            map.put("code", "click(B), click(LB), click(Y), click(RT), click(A), click(X), click(B), click(RIGHT), click(X), click(LB), click(LB), click(LB)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.fast_run));
            map.put("code", "click(Y), click(LEFT), click(RIGHT), click(RIGHT), click(LT), click(LB), click(X)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.raise_wanted_level));
            map.put("code", "click(RB), click(RB), click(B), click(RT), click(LEFT), click(RIGHT), click(LEFT), click(RIGHT), click(LEFT), click(RIGHT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.lower_wanted_level));
            // Raise and lower share their first four steps (RB, RB, B, RT). They differ only in
            // whether the six alternating direction clicks that follow start with LEFT or with
            // RIGHT.
            map.put("code", "click(RB), click(RB), click(B), click(RT), click(RIGHT), click(LEFT), click(RIGHT), click(LEFT), click(RIGHT), click(LEFT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.change_weather));
            map.put("code", "click(RT), click(A), click(LB), click(LB), click(LT), click(LT), click(LT), click(X)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.slippery_cars_drifting));
            map.put("code", "click(Y), click(RB), click(RB), click(LEFT), click(RB), click(LB), click(RT), click(LB)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.give_weapons));
            map.put("code", "click(Y), click(RT), click(LEFT), click(LB), click(A), click(RIGHT), click(Y), click(DOWN),click(X), click(LB), click(LB), click(LB)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.super_jump));
            map.put("code", "click(LEFT), click(LEFT), click(Y), click(Y), click(RIGHT), click(RIGHT), click(LEFT), click(RIGHT), click(X), click(RB), click(RT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.fast_swim));
            map.put("code", "click(LEFT), click(LEFT), click(LB), click(RIGHT), click(RIGHT), click(RT), click(LEFT), click(LT), click(RIGHT)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.explosive_bullets));
            map.put("code", "click(RIGHT), click(X), click(A), click(LEFT), click(RB), click(RT), click(LEFT), click(RIGHT), click(RIGHT), click(LB), click(LB), click(LB)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_caddy));
            map.put("code", "click(B), click(LB), click(LEFT), click(RB), click(LT), click(A), click(RB), click(LB), click(B), click(A)");
            strdata.add(map);

            map = new HashMap<String, Object>();
            map.put("text", context.getText(R.string.spawn_duster));
            map.put("code", "click(RIGHT), click(LEFT), click(RB), click(RB), click(RB), click(LEFT), click(Y), click(Y), click(A), click(B), click(LB), click(LB)");
            strdata.add(map);

            // Maps only the "text" value to R.id.popup_item in each row. The "code" value stays in
            // the map and is read only by the click handler.
            SimpleAdapter listAdapter = new SimpleAdapter(context,
                    strdata, R.layout.popup_listitem, new String[]{
                    "text"}, new int[]{R.id.popup_item});

            codelist.setAdapter(listAdapter);
            // Set before the listener is attached, so it is already in effect for the first script
            // a tap sends.
            gamePad.simulateHumanInput = true;
            codelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(android.widget.AdapterView<?> parent,
                                        android.view.View view, int position, long id) {
                    // position indexes strdata directly because the adapter was built from this
                    // same list with no filtering or header rows. For example, tapping the third
                    // row (position 2) sends the give_parachute script.
                    String code = (String) strdata.get(position).get("code");

                    // Called from the click callback on the UI thread, always with the one gamePad
                    // this Builder owns.
                    gamePad.runScript(code);
                }

            });

            return dialog;
        }
    }
}
