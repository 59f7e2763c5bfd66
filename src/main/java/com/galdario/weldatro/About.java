/*
 * Shows the About screen: onCreate fills one text view with the version, a build date formatted
 * from a fixed millisecond timestamp and the CPU architecture, and a second one with Main's
 * calibrated sample rate or a factory-default note. The action-bar help item opens a popup whose
 * choices map to help topic numbers for Help.showTopic. The layout's buttons return to the caller
 * with result code 5, or open the advanced settings, external memory or support screens.
 */
package com.galdario.weldatro;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import weldatro.calibration.BaseActivity;

public class About extends BaseActivity
    {

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		// Shown as is if an exception is thrown before the first assignment inside the try block.
		String buildString = "version ????       ";
		
		// Get the long build date/time and convert it into a displayable date
		// that we can append to the version.  The format is year-month-day.
		final TextView buildDisplay = (TextView)findViewById(R.id.build);
        final TextView sampleRateDisplay = (TextView)findViewById(R.id.samRate);
		try 
		    {
		    // The Date comes from a fixed millisecond count, so the same date is shown on every
		    // run, whatever the current day.
		    Date date = new Date(1680638169797L);
            SimpleDateFormat dc = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            buildString = "version " + "2.8" + "        ";
            buildString += "[" + dc.format(date) + "]";
            buildString += "<" + System.getProperty("os.arch") + ">";
		    }
		catch (Exception e)
		    {
		    // keep whatever version text was built so far
		    }		
		buildDisplay.setText(buildString);
		
		// Main.calibrationSaved picks the line; %5.3f prints three decimals, so a rate of 44100.0
		// shows as 44100.000.
		sampleRateDisplay.setText(
		    Main.calibrationSaved ?
		           String.format("Calibrated sample rate = %5.3f",Main.sampleRateActual)
		         : "--Audio sample rate using factory default--");		
        }
	
	
	private void showHelpMenu() {
		PopupMenu popup = new PopupMenu(getMenuContext(), getMenuAnchor());
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.helpmenu, popup.getMenu());
		popup.setOnMenuItemClickListener(
			new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showHelpForItem(item.getItemId());
					return true;
				}
			});
		popup.show();
	}

	private void showHelpForItem(int item) {
		int topic = 0;
		// Any other item leaves topic at 0, and the check below then opens no help.
		switch (item) {
			case R.id.menu_help_all_topics:
				topic = 1;
				break;
			case R.id.menu_help_this_page:
				topic = 18;
			default:
				break;
		}
		if (topic != 0) {
			Help.showTopic(this, topic);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch (item.getItemId())
			{
			case android.R.id.home:
				finish();
				break;

			case R.id.action_help:
				showHelpMenu();
				break;

			default:
				super.onOptionsItemSelected(item);
				break;
			}

		return true;
		}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.helponly_actions, menu);
		return super.onCreateOptionsMenu(menu);
		}
	
	
	/**
	 * Result code 5 goes back to whichever activity started this one for a result.
	 */
	public void mainOnClick(View v)
        {
        setResult(5);
        finish();
        }
	
	
    public void onAdvanced(View v)
        {
        startActivity(new Intent(this, AdvSettings.class));
        }
    
    
    public void onExtMemXfer(View v)
        {
        startActivity(new Intent(this, ExtMem.class));        
        }
    
    
    public void onSupportButton(View v)
        {
        Help.showTopic(this, 319);
        }
	
	
    }
