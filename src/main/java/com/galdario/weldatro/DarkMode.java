/*
 * Shows three theme choices as radio buttons, checks the one matching the static Main theme flags,
 * and on a click stores the chosen pair of flags, returns result code 5 and closes.
 */
package com.galdario.weldatro;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import weldatro.calibration.BaseActivity;

public class DarkMode extends BaseActivity {

    private RadioButton defaultModeButton;
    private RadioButton darkModeButton;
    private RadioButton forcedModeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dark_mode);
        defaultModeButton = findViewById(R.id.dark0);
        darkModeButton = findViewById(R.id.dark1);
        forcedModeButton = findViewById(R.id.dark2);

        // Below API level 29 the third choice is hidden; INVISIBLE keeps its space in the layout.
        if (Build.VERSION.SDK_INT < 29) {
            forcedModeButton.setVisibility(View.INVISIBLE);
        }

        RadioButton prevButton;
        // followSystemTheme is tested first, so it wins if both flags are true.
        if (Main.followSystemTheme) {
            prevButton = forcedModeButton;
        } else if (Main.darkThemeSetting) {
            prevButton = darkModeButton;
        } else {
            prevButton = defaultModeButton;
        }
        prevButton.setChecked(true);
    }

    /**
     * Each button sets both flags, so exactly one choice is ever in effect.
     */
    public void darkClicked(View v) {
        if (v == defaultModeButton) {
            Main.darkThemeSetting = false;
            Main.followSystemTheme = false;
        }
        if (v == darkModeButton) {
            Main.darkThemeSetting = true;
            Main.followSystemTheme = false;
        }
        if (v == forcedModeButton) {
            Main.darkThemeSetting = false;
            Main.followSystemTheme = true;
        }
        setResult(5);
        finish();
    }
}
