/*
 * Shows a list of tuning settings where each enabled row either starts an editor activity for a
 * result or opens a choice dialog, and closes itself when certain results come back. A row click,
 * or a pendingSelection index set before the activity resumes, goes to openItem. openItem either
 * calls startActivityForResult with a request code or builds a HelpOptionsDialog fragment. The
 * dialog's choices write static fields in TuningState and Calibrator, chain into the calibration
 * prompts and usually finish this screen. The static fields here outlive the activity instance, so
 * scroll position and pending or last selections carry over between launches.
 */
package com.galdario.weldatro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * Positions in itemLabels are hard-wired into openItem and into the adapter's getView switch, so
 * inserting or reordering a label means renumbering both switches and the dialog selectors.
 */
public class Settings extends ListActivity {

	/**
	 * Set by openItem before its switch, so every index passed in is stored, even one the switch
	 * then ignores.
	 */
	public static int lastSelection = -1;
	public static int pendingSelection = -1; // Item to open on the next resume, or -1 for none.
	/**
	 * When true, every result from a launched activity is passed on to this screen's caller and
	 * the screen finishes.
	 */
	public static boolean finishOnResult = false;
	/**
	 * Static so the scroll offset survives the activity being destroyed and created again;
	 * onCreate restores it.
	 */
	private static int scrollPosition = 0;

	// Empty entries are drawn as separators and cannot be selected.
	private static final String[] itemLabels = new String[] { 
			"Spectrum zoom",
			"Auto note switching", 
			"",
			"Over-pull",
			"",
			"Non-equal temperaments", 
			"",
			"Edit IH Constants",
			"Edit Measure Sequence", 
			"",
			"Edit table of partials", 
			"Auto partial selection",
			"Persistent Partials", 
			"",
			"Custom offsets",
			"Do a calibration",
			"PTG Tuning Exam",
			"Licensing",
			"Wide spectrum traces",
			"Phase display speed",
			"About this version",
			"Dark Mode"
	};
	
	
	
	/**
	 * Up closes the screen and the help action opens the popup; both return true to mark the item
	 * handled, and anything else goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_help:
			showHelpMenu();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.helponly_actions, menu);
		return(super.onCreateOptionsMenu(menu));
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		


		super.onCreate(savedInstanceState);
		
		// The adapter reads the static itemLabels array directly in isEnabled and getView rather
		// than its own item list.
		setListAdapter(new SettingsAdapter(this, R.layout.settings_list_item, itemLabels));

		ListView myList = getListView();
		// Restores the first visible row saved by the scroll listener below.
		myList.setSelection(scrollPosition);

		myList.setOnScrollListener(new AbsListView.OnScrollListener() {

					
					
			public void onScrollStateChanged(AbsListView view, int state) {
			}

			
			public void onScroll(AbsListView view, int first, int visibleCount,
					int totalCount) {

				// Updated on every scroll callback, so it always holds the current top row.
				scrollPosition = first;
			}
		});
		
		ActionBar ab = getActionBar();
		// getActionBar returns null when the theme has no action bar, hence the guard.
		if(ab != null) ab.setDisplayHomeAsUpEnabled(true);


	}

	private View findActionBarContainer() {
		
		// The framework's action bar container is looked up by name at runtime, and the popup is
		// anchored to that view.
		int containerId = getResources().getIdentifier("action_bar_container","id", "android");
		return(getWindow().getDecorView().findViewById( containerId ));
	}
	/*
	 * Shows the help popup menu anchored to the action bar, and handles item selections
	 */
	private void showHelpMenu() {
		// The wrapper makes the popup take its look from myStyle instead of the activity theme.
		ContextThemeWrapper ctw = 
				new ContextThemeWrapper(this,R.style.myStyle);
		PopupMenu pop = new PopupMenu(ctw, findActionBarContainer());
		
		MenuInflater inf = pop.getMenuInflater();
		inf.inflate(R.menu.helpmenu, pop.getMenu());
		
		pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem menuItem) {
				onHelpMenuItem(menuItem.getItemId());
				return(true);
			}
			
		});
		
		pop.show();
		
	}
	
	private void onHelpMenuItem(int itemId) {
		int helpTopic;
		
		
		// Maps the two help items to topic numbers for Help.showTopic; any other item id is
		// ignored.
		if(itemId == R.id.menu_help_this_page) helpTopic = 3;
		else if(itemId == R.id.menu_help_all_topics) helpTopic = 1;
		else return;
		
		Help.showTopic(this, helpTopic);
	}
	


	private void openItem(int which) 
	{
		// code starts at 23 and is kept by rows that don't set one, such as licensing;
		// onActivityResult then finishes this screen when that activity returns RESULT_OK.
		Intent i; int code = 23, dialogType=-999;
		lastSelection = which;

		switch (which) 
		{
		case 0: i = new Intent(this, SpectrumZoom.class); code = 4; break;
		case 1: i = new Intent(this, AutoNote.class); code = 5; break;
		case 3: i = new Intent(this, Overpull.class); code = 7; break;
		// Sets FileExplorer's static pickMode to 2 before starting it.
		case 5: FileExplorer.pickMode = 2; i = new Intent(this, FileExplorer.class); code = 9; break;
		case 7: i = new Intent(this, EdIHCons.class); code = 12; break;
		case 8: i = new Intent(this, EdMeasureSeq.class); code = 13; break;
		// Resets the active partials to the defaults before the table editor opens.
		// noteChanged makes Main take the current note's partial from the edited table on return.
		case 10: System.arraycopy(TuningState.defaultPartials, 0, TuningState.partials, 0, 88); TuningState.noteChanged = true; i = new Intent(this, EdPartials.class); code = 15; break;
		case 11: i = new Intent(this, AutoPartial.class); code = 16; break;
		// Rows 12, 15 and 18 open a dialog fragment and return early, so startActivityForResult is
		// never reached for them.
		case 12: dialogType = 17; showOptionDialog(dialogType); return;
		case 14: i = new Intent(this, CustomStretch.class); code = 19; break;
		case 15: dialogType = 20; showOptionDialog(dialogType); return;
		case 16: i = new Intent(this,Exam.class); code = 21; break;
		case 17: EnterGenLicense.showResultOnResume = true; i = new Intent(this,EnterGenLicense.class); break;
		
		case 18: showOptionDialog(23); return;
		case 19: i = new Intent(this, PhaseVel.class); code = 1016; break;
		case 20: i = new Intent(this, About.class); code = 22; break;
		case 21: i = new Intent(this, DarkMode.class); code = 21021; break;
		// Separator rows and out-of-range indices land here and launch nothing.
		default: return;
		}
		
		startActivityForResult(i,code);
	}
	
	
	private void confirmCalibration()
	{
		
		AlertDialog ad = new Builder(this).create();
		ad.setTitle("Ready to calibrate?");
		// %3.0f prints the frequency without decimals, so 1760.0 appears as "1760".
		ad.setMessage(String.format("You have selected %3.0f Hz as the calibration frequency.  If this tone is available now for WeldaTro to hear and you want to proceed with the calibration, then tap on Begin.", Calibrator.baseOffset));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, "Begin", 
				new OnClickListener(){
					public void onClick(DialogInterface d, int arg) {
						// Begin starts calibration with the baseOffset already set by the caller
						// and closes settings; Cancel only dismisses.
						Calibrator.startCalibration();
						finish();
					}

		});
		
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", 
				new OnClickListener(){
					public void onClick(DialogInterface d, int arg) {

					}

		});
		
		ad.show();
	}
	
	
	private void promptCalibrationFrequency()
	{
		
		AlertDialog.Builder ad = new Builder(this);
		ad.setTitle("Ready to calibrate?");
		ad.setMessage("If you are ready to perform a calibration using a tone of some frequency that you trust, then enter the frequency of that tone now and then tap on Begin");
		
		final EditText input = new EditText(this);
		ad.setView(input);
		
			        
		ad.setPositiveButton("Begin", 
				new OnClickListener(){
			public void onClick(DialogInterface d, int arg) {
				float freqValue;
				String errorMessage = "Invalid frequency entered";
				try {
					Editable value = input.getText();
					freqValue = TuningState.parseFloat(value.toString());
					// Both bounds are exclusive with a 0.1 margin, so 200 and 5000 are accepted
					// while 5000.2 is rejected.
					if(freqValue > 199.9f && freqValue < 5000.1f) {
						Calibrator.baseOffset = freqValue;
						Calibrator.startCalibration();
						finish();
						// Cleared only on success. A NumberFormatException skips every assignment,
						// so the generic message is shown instead.
						errorMessage = null;
					}
					else {
						errorMessage = "The frequency you entered is invalid.  It must be between 200 and 5000.";
					}
				} catch (NumberFormatException err) {

				}
								
				if(errorMessage != null) {
					showInvalidEntry(errorMessage);
				}
			}

		});
		
		ad.setNegativeButton("Cancel", 
				new OnClickListener(){
					public void onClick(DialogInterface d, int arg) {


					}

		});
		
		ad.show();


	}
	
	private void showInvalidEntry(String message) 
	{
		Builder b = new AlertDialog.Builder(this);
		b.setTitle("Invalid Entry");
		b.setMessage(message);
		b.setPositiveButton("OK", null);
		b.show();
	}

	private void showNistCalibration() 
	{
		AlertDialog ad = new Builder(this).create();
		ad.setTitle("Ready to calibrate?");
		ad.setMessage("You have selected the 500 Hz or 600 Hz tones from NIST to perform a " +
			"calibration.  These tones are available by telephone at (303) 499-7111 or over shortwave " +
			"radio stations WWV or WWVH.  If these tones are available now for WeldaTro to hear them, then " +
			"tap on Begin.");
		ad.setButton(AlertDialog.BUTTON_POSITIVE, "Begin", 
				new OnClickListener(){
			public void onClick(DialogInterface d, int arg) {
				// Either offered tone is accepted, yet the base offset is always set to 500.
				Calibrator.baseOffset = 500.0f;
				Calibrator.startCalibration();
				finish();
			}	
		});
		
		ad.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", 
				new OnClickListener(){
			public void onClick(DialogInterface d, int arg) {
			}

		});
		
		ad.show();		
	}
	
	
	private void showOptionDialog(int what)
	{
		// newInstance puts the selector into the fragment arguments, so the dialog can be rebuilt
		// after the activity is recreated.
		DialogFragment f = HelpOptionsDialog.newInstance(what);
		f.show(getFragmentManager(), "dialog");
	}
	
	
	/**
	 * Static nested class so the framework can recreate it. It reaches its host through a cast of
	 * getActivity(), so it can only be attached to Settings.
	 */
	public static class HelpOptionsDialog extends DialogFragment 
	{
		public static HelpOptionsDialog newInstance(int what)
		{
			HelpOptionsDialog frag = new HelpOptionsDialog();
			Bundle args = new Bundle();
			args.putInt("whichOne", what);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Selectors 17, 20 and 23 come from openItem rows 12, 15 and 18; any other value falls
			// to the superclass dialog.
			int whichOne = getArguments().getInt("whichOne");
			final Settings settings = (Settings) getActivity();	
			Builder b;
			
			final CharSequence[] yesNoHelpItems = { "yes", "no", "(View Help)" };
			final CharSequence[] spectrumTraceItems = {"Thin (1 pixel)", "Medium Thick (3 pixels)", "Extra Thick (5 pixels)"};
			final CharSequence[] ihCalItems = {"NIST 500 Hz or 600 Hz tones",
						"440 Hz", "1760 Hz", "Some other frequency", "Internet Calibration", "(View Help)"};
			
			
		
			switch(whichOne) {
			case 17:
				b = new Builder(settings);
				b.setTitle("Make partial changes persistent?");
				b.setItems(yesNoHelpItems, new OnClickListener() 
					{
					public void onClick(DialogInterface d, int selected) {
						// "yes" keeps the default true, "no" clears it, and help shows topic 29
						// without changing the setting or closing.
						boolean v = true;
						
						switch(selected) {
						case 0: break;
						case 1: v = false; break;
						case 2: Help.showTopic(settings, 29); return;
						default: return;
						}
						
						TuningState.persistentPartials = v;
			
						settings.finish();
					}
				});
	
				break;
			
			case 20:
				b = new Builder(settings);
				b.setTitle("Select calibration source:");
				b.setItems(ihCalItems, new OnClickListener() 
					{
					public void onClick(DialogInterface d, int selected) {

						float freq;
						
						switch(selected) {
						// referenceIndex records the chosen source. Options 0 and 3 hand off to
						// further dialogs, while 1 and 2 set a fixed frequency and go to
						// confirmCalibration.
						case 0: Calibrator.referenceIndex = 0; settings.showNistCalibration(); return;
						case 1: Calibrator.referenceIndex = 1; freq = 440; break;
						case 2: Calibrator.referenceIndex = 2; freq = 1760.0f; break;
						case 3:
							Calibrator.referenceIndex = 3;
							settings.promptCalibrationFrequency();
							return;
							
						case 4:
							Intent i;
							
							i = new Intent(settings, ICal.class);
							// Started without a request code, so onActivityResult is not called
							// when this activity ends.
							startActivity(i);
							return;
							
						case 5:
							Help.showTopic(settings, 11);
							return;
							
						default: return;
						}
						
						Calibrator.baseOffset = freq;
						settings.confirmCalibration();
					}
				});
	
				break;
			case 23:
				b = new Builder(settings);
				b.setTitle("How to draw spectrum graph traces:");
				b.setItems(spectrumTraceItems, new OnClickListener() {
					public void onClick(DialogInterface d, int option) {
						int selectedOption;
						
						switch(option) {
						case 0: selectedOption = 0; break;
						case 1: selectedOption = 1; break;
						case 2: selectedOption = 2; break;
						default: return;
						}
						
						// Stores index 0 to 2, which getView turns back into a label: above 1 is
						// Extra Thick and above 0 is Medium Thick.
						TuningState.spectrumTraceWidth = selectedOption;
						settings.finish();
					}
					
					
				});
				break;
				
			default: return super.onCreateDialog(savedInstanceState);
			}
			
			return b.create();
		}
	}
	
	
	@Override
	protected void onActivityResult(int code, int result, Intent data) {

		// Results 2, 5 and 7, or any result while finishOnResult is set, are handed to this
		// screen's caller before it finishes; the switch below still runs afterwards.
		if( (result == 2) || (result == 5) || (result == 7) || finishOnResult) {
			setResult(result);
			finish();
			
		}

		// Codes 9, 10 and 1016 close the screen on result 6, code 23 closes it on RESULT_OK and
		// code 99 always closes it.
		switch (code) {

		case 9:
		case 10:
			if (result == 6)
				finish();
			break;
		case 23:
			if(result == Activity.RESULT_OK) finish();
			break;
		case 99:
			finish();
			break;
		case 1016: if (result == 6) finish();
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int selected,
			long id) {
		super.onListItemClick(list, view, selected, id);

		openItem(selected);
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// The pending row is opened at most once, because the field is reset right after, so a
		// later resume does not reopen it.
		if(pendingSelection >= 0) openItem(pendingSelection);
		pendingSelection = -1;
	}
	

	public class SettingsAdapter extends ArrayAdapter<String> {

		public SettingsAdapter(Context context, int textViewResourceId,
				String[] items) {
			super(context, textViewResourceId, items);
		}

		/**
		 * Returning false makes the ListView ask isEnabled for each row, which is how empty-label
		 * separators become unclickable.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int pos) {
			return itemLabels[pos].length() != 0;
		}

		@Override
		public View getView(int pos, View cv, ViewGroup parent) {

			boolean separator = itemLabels[pos].length() == 0;
			LayoutInflater inf = getLayoutInflater();

			// The recycled view cv is never reused. Each call inflates a new view, choosing the
			// separator layout for empty labels, so a row never shows the wrong kind of layout.
			View v = inf.inflate(
					separator ? R.layout.settings_separator
							: R.layout.settings_list_item, parent, false);
			TextView text = (TextView) v.findViewById(R.id.itemtext);
			
			String label = itemLabels[pos];
			
			// Rows 12 and 18 show live state instead of the static label; for example, a
			// spectrumTraceWidth of 2 makes row 18 read "Spectrum traces: Extra Thick".
			if(pos == 12) label = TuningState.persistentPartials ? "Persistent Partials (yes)" : "Persistent Partials (no)"; 
			if(pos == 18) {
				if(TuningState.spectrumTraceWidth > 1) label = "Spectrum traces: Extra Thick";
				else if(TuningState.spectrumTraceWidth > 0) label = "Spectrum traces: Medium Thick";
				else label = "Spectrum traces: Thin";
			}

			text.setText(label);

			ImageView image = (ImageView) v.findViewById(R.id.icon);

			// 12345 marks "no icon chosen". Rows without a case, such as separators, keep the
			// layout's own image, and row 18 reuses the zoom icon.
			int iconId = 12345;

			switch (pos) {

			case 0: case 18: iconId = R.drawable.zoom; break;
			case 1: iconId = R.drawable.autonote; break;
			case 3: iconId = R.drawable.overpull; break;
			case 5: iconId = R.drawable.unequal; break;
			case 7: iconId = R.drawable.ihconstants; break;
			case 8: iconId = R.drawable.measuresequence; break;
			case 10: iconId = R.drawable.partialtable; break;
			case 11: iconId = R.drawable.autopartial; break;
			case 12: iconId = R.drawable.save120; break;
			case 14: iconId = R.drawable.customoffsets; break;
			case 15: iconId = R.drawable.calibration; break;
			case 16: iconId = R.drawable.exam; break;
			case 17: iconId = R.drawable.licensing; break;
			case 19: iconId = R.drawable.phasevel; break;
			case 20: iconId = R.drawable.help; break;
			case 21: iconId = R.drawable.darkmode; break;
			}

			if (iconId != 12345)
				image.setImageResource(iconId);
			return v;
		}
	}
}
