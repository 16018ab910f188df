package com.zenrimex.controls;

import android.content.Intent;
import android.os.Bundle;

import com.zenrimex.layout.FunctionKeys;
import com.zenrimex.layout.NumericKeypad;
import com.zenrimex.layout.TypewriterKeyboard;

/**
 * Picks a key on one of the keyboards, chosen by the "type" extra: 0 typewriter, 1 function
 * keys, 2 numeric keypad. The keyboard runs in its result mode and its "inputs" are passed on.
 */
public class KeyboardInputActivity extends InputResultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Class<?> keyboard;
            switch (getIntent().getIntExtra("type", 0)) {
                case 1:
                    keyboard = FunctionKeys.class;
                    break;
                case 2:
                    keyboard = NumericKeypad.class;
                    break;
                default:
                    keyboard = TypewriterKeyboard.class;
                    break;
            }
            Intent intent = new Intent(this, keyboard);
            intent.putExtra("forResult", true);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
