/*
 * Lets the user pick one of six spectrum zoom settings with radio buttons. onCreate finds the
 * buttons and checks the one that matches the shared TuningState.spectrumZoom. A click on any
 * button writes that button's index back to the field, sets result code 2 and closes the activity.
 * The options menu handles only up-navigation, which closes the activity, and a help topic.
 */
package com.galdario.weldatro;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import weldatro.calibration.BaseActivity;

public class SpectrumZoom extends BaseActivity {

    private RadioButton zoom0Button, zoom1Button, zoom2Button, zoom3Button,
            zoom4Button, zoom5Button;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.spectrum_zoom);

        // find the zoom radio buttons
        this.zoom0Button = (RadioButton) this
                .findViewById(R.id.zoom0);
        this.zoom1Button = (RadioButton) this
                .findViewById(R.id.zoom1);
        this.zoom2Button = (RadioButton) this
                .findViewById(R.id.zoom2);
        this.zoom3Button = (RadioButton) this
                .findViewById(R.id.zoom3);
        this.zoom4Button = (RadioButton) this
                .findViewById(R.id.zoom4);
        this.zoom5Button = (RadioButton) this
                .findViewById(R.id.zoom5);

        // Starts as the zoom 5 button, so case 5 needs no assignment of its own.
        RadioButton zoomSel = zoom5Button;

        switch (TuningState.spectrumZoom) {
            // A zoom value outside 0 to 5 returns before setChecked, so no button is checked.
            default: return;
            case 0: zoomSel = this.zoom0Button; break;
            case 1: zoomSel = this.zoom1Button; break;
            case 2: zoomSel = this.zoom2Button; break;
            case 3: zoomSel = this.zoom3Button; break;
            case 4: zoomSel = this.zoom4Button; break;
            case 5: break;
        }

        zoomSel.setChecked(true); // check the button for the current zoom

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.helponly_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
          {
            case android.R.id.home:
                finish();

                break;

            case R.id.action_help:
                Help.showTopic(this,7);
                break;

            default:
                return super.onOptionsItemSelected(item);
          }

        // Returns true for the two handled items; every other item goes to the superclass.
        return true;
    }

    /**
     * Matches the clicked view by identity against the six buttons. A view that matches none
     * leaves spectrumZoom unchanged, but the result is still set and the activity still finishes.
     */
    public void zoomClicked(View source) {

        if (source == this.zoom0Button)
            TuningState.spectrumZoom = 0;

        if (source == this.zoom1Button)
            TuningState.spectrumZoom = 1;

        if (source == this.zoom2Button)
            TuningState.spectrumZoom = 2;

        if (source == this.zoom3Button)
            TuningState.spectrumZoom = 3;

        if (source == this.zoom4Button)
            TuningState.spectrumZoom = 4;

        if (source == this.zoom5Button)
            TuningState.spectrumZoom = 5;

        this.setResult(2);
        finish();
    }

}
