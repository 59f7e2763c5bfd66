package com.galdario.weldatro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import weldatro.calibration.BaseActivity;

/**
 * Edit the measurement sequence: which notes are marked "M".
 *
 */
public class EdMeasureSeq extends BaseActivity implements /* onClick method will edit (toggle)*/View.OnClickListener {

	//Did we make changes
	private boolean dirty = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		//Screen is 2 areas - top is a table header and bottom is scrollable
		LinearLayout.LayoutParams fillFill = new LinearLayout.LayoutParams(-1,-1); //will Fill_Parent of our table (as reduced by table header)
		// -1 means MATCH_PARENT and -2 means WRAP_CONTENT: full width, with height fitted to the
		// header row.
		LinearLayout.LayoutParams wrapWrap = new LinearLayout.LayoutParams (-1,-2); //will Wrap_Content height of our table header
		LinearLayout.LayoutParams fillWrap = new LinearLayout.LayoutParams (-2,-2);
		fillWrap.weight = 1;
		fillWrap.gravity=Gravity.CENTER_VERTICAL;

		
		LinearLayout holder = new LinearLayout(this);
		holder.setOrientation(LinearLayout.VERTICAL);
		holder.setLayoutParams(fillFill);
		
		//Table Header
		TableLayout formatGrid = new TableLayout(this);
		formatGrid.setLayoutParams(wrapWrap);
		TableRow tableRow = new TableRow(this);
		//Column Labels
		//First column label
		TextView tvoctaveLabel= new TextView(this);
		tvoctaveLabel.setText("Oct:");
		tvoctaveLabel.setTextSize(24.0f);
		tvoctaveLabel.setBackgroundColor(0xff80c0d0);
		tvoctaveLabel.setTextColor(0xff000000);
		tableRow.addView(tvoctaveLabel);
		//Put octave numbers in remaining columns (up to 9)
		for (int x=0;x<=8;x+=1) {
			TextView tvoctaveTag= new TextView(this);
			tvoctaveTag.setTextSize(24.0f);
			// The last header cell is padded with three spaces.
			tvoctaveTag.setText(String.format(x==8?"%1d   ":"%1d",x));
			tvoctaveTag.setBackgroundColor(0xff80c0d0);
			tvoctaveTag.setTextColor(0xff000000);
			tableRow.addView(tvoctaveTag);
		}//header columns
		formatGrid.addView(tableRow);  //Add 1 blue row to the grid 
		for (int x=0;x<=8;x+=1) {
			formatGrid.setColumnStretchable(x, true);//Each octave stretches same amount
		}
		holder.addView(formatGrid) ; //Attach header row at top of the holder
		
		//Scrolling part of the form: the note table fills the rest of the screen
		ScrollView noteScroll = new ScrollView(this);
		LinearLayout.LayoutParams loftier = new LinearLayout.LayoutParams(-1,-1);
		loftier.weight=1;
		noteScroll.setLayoutParams(loftier);//Fill parent, taking the space left by the header


		//Initial rows of the scrolling table
		TableLayout grid = new TableLayout(this);
		grid.setLayoutParams(fillFill); //Fill parent (able to grow and contract)
		for (int k=0;k<12;k+=1) {
			tableRow = new TableRow(this);
			TextView tv= new TextView(this);
			// The twelve rows are labelled starting from noteLabel(3).
			tv.setText(String.format("%-4.4s",TuningState.noteName(k+3)));
			tv.setTextSize(24.0f);
			tableRow.addView(tv);
			for (int x=0;x<=8;x+=1) {
				tv= new TextView(this);
				tv.setTextSize(24.0f);
				// Worked values: row 0, octave 0 gives -9, which is not a key; row 9, octave 0
				// gives 0; row 0, octave 8 gives 87 (C8). Cells outside 0..87 stay blank and ignore
				// clicks.
				int id = k + x * 12 -9; //note number of this cell
				tv.setId(id);
				updateCellText(tv);
				tableRow.addView(tv);
				tv.setOnClickListener(this);
			}//octaves of this note
			grid.addView(tableRow);
		}//one row per note
		for (int x=0;x<=8;x+=1) {
			grid.setColumnStretchable(x, true);//Each octave stretches same amount
		}
		noteScroll.addView(grid);
		holder.addView(noteScroll); //Attach scroll view of table to lower part of the holder
		addContentView(holder,fillFill);
	}//onCreate()

	/**
	 * Shows "M" for a note in the sequence and " -" otherwise, with extra padding in the last
	 * octave.
	 */
	private void updateCellText(TextView view) {
		int nn = view.getId();
		if (nn<0 || nn>=88) {
			return;
		}//out of range (not a piano key)
		int value = TuningState.octaveOf(nn);
		String currentContents = (TuningState.measureFlag(nn)!=0)?"M":" -";
		if (value>7) currentContents += "  ";

		view.setText(currentContents);
	} //update cell text

	@Override
	public void onClick(View view) { 
		int id = view.getId();
    	if (id<0 || id>=88) {
    		return;
    	}//out of range (not a piano key)
		TuningState.measureFlag(id); //look up the note first; the toggle below uses measureIndex and measureMask
		// XOR flips only this note's bit, so a second click restores it.
		TuningState.measureSeq[TuningState.measureIndex] ^= TuningState.measureMask;
		dirty = true;
		updateCellText((TextView) view);

	}//onClick

	//Click the help button to get on-line help
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.helponly_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else if (id == R.id.action_help) {
			Help.showTopic(this, 15);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	//onOptionsItemSelected
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Only saved if something was toggled. The three ints MSeq0..MSeq2 hold the whole
    	// sequence, and dirty is cleared so the next pause does not rewrite them.
    	if (dirty) {
    		SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		SharedPreferences.Editor edit = prefs1.edit();
    		edit.putInt("MSeq0", TuningState.measureSeq[0]);
    		edit.putInt("MSeq1", TuningState.measureSeq[1]);
    		edit.putInt("MSeq2", TuningState.measureSeq[2]);
    		edit.apply();
    		dirty = false;
    	}
    }//onPause()
 
}//Class
