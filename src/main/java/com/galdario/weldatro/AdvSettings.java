/*
 * Lists advanced settings in a ListActivity whose rows come from the static items array, where
 * empty strings render as non-selectable separators. Tapping row 0 shows a FixDialog confirmation.
 * Its positive button toggles the shared flag Main.unprocessedMic and tells the adapter to redraw,
 * so row 0 switches between its ON and OFF labels. The dialog reaches that adapter by casting its
 * host activity, so it must be shown from AdvSettings.
 */
package com.galdario.weldatro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/***********************************************************************
 * Manages the advanced settings.
 **********************************************************************/

public class AdvSettings extends ListActivity
	{

	/**
	 * Row labels by position: a non-empty string is a selectable setting and an empty one is a
	 * separator. onListItemClick and getView both rely on index 0 being the B7 fix.
	 */
	private static final String items[] = 
	    {
	    "Fix B7 problem",
		""
	    };
	
    /**
     * Kept in a field so the dialog's positive button can call notifyDataSetChanged on it.
     */
    private SettingsAdapter adapter;
	
	
	/**
	 * The dialog's kind travels in the arguments bundle rather than a field, so a copy rebuilt by
	 * the fragment manager still knows which dialog to create.
	 */
	public static class FixDialog extends DialogFragment
	    {
        
	    /*******************************************************************
        * Create a new FixDialog with an argument set in the Bundle.
        * @param whichOne  Which of the modal dialogs we want to create
        *                  one of, the value is stored in the arguments
        *                  bundle.
        * @return  The new object
        *******************************************************************/
    
        public static FixDialog newInstance(int whichOne)
            {
            FixDialog fd = new FixDialog();
            
            Bundle args = new Bundle();
            args.putInt("whichOne",whichOne);
            fd.setArguments(args);
            
            return fd;
            }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
            {
            // Requires creation through newInstance, which is what puts this key in the arguments.
            int whichOne = getArguments().getInt("whichOne");
            Activity act = getActivity();                                           // our owner
            AlertDialog.Builder builder;
            AlertDialog dialog;
            
            switch (whichOne)
                {
                // Fix for the B7 problem
                
                case 0:
                    final String message, title, buttonLabel;
                    // The wording follows the current flag, so the same dialog offers to enable
                    // the fix when it is off and to disable it when it is on.
                    if (Main.unprocessedMic)
                        {
                        message = "Do you want to return to the normal audio configuration and disable the special fix for the B7 problem?";
                        title = "Disable the fix for the B7 problem?";
                        buttonLabel = "Yes, back to normal";
                        }
                    else
                        {
                        message = "Are you sure you want to enable this fix?  It is only for devices with a specific audio system problem that always produces two peaks in the Spectrum Display when playing B7. See www.tuner-support.example/b7problem for more info.";
                        title = "Enable fix for B7 problem?";
                        buttonLabel = "Yes, enable B7 fix";
                        }
                    builder = new AlertDialog.Builder(act);
                    dialog = builder.create();
                    dialog.setTitle(title);
                    dialog.setMessage(message);
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, 
                                     buttonLabel, 
                            new DialogInterface.OnClickListener() 
                                {
                                public void onClick(DialogInterface dialog, int which)
                                    { 
                                    // Toggling matches the prompt, because that prompt was worded
                                    // from the flag's value when the dialog was built.
                                    Main.unprocessedMic = !Main.unprocessedMic;
                                    // The cast assumes the host activity is AdvSettings; it gives
                                    // access to the enclosing class's adapter field.
                                    AdvSettings as = (AdvSettings)getActivity();
                                    // Redrawing makes getView rebuild row 0 with its new ON/OFF
                                    // label.
                                    as.adapter.notifyDataSetChanged();
                                    } 
                                });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, 
                                     "No", 
                            new DialogInterface.OnClickListener() 
                                {
                                public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                });
                    return dialog;
                    
                default:
                    break;   
                }
            // Any kind other than 0 falls back to the base DialogFragment behaviour.
            return super.onCreateDialog(savedInstanceState);
            }
	    }


	
	// Display simple dialogs
	
    private void showFixDialog(int which)
	    {
	    // The tag is the name under which the fragment manager files this dialog.
	    FixDialog fd = FixDialog.newInstance(which);
	    fd.show(getFragmentManager(), "dialog");
	    }
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// The adapter wraps the static items; the row layout passed here goes to the base class,
		// while getView inflates its own layouts.
		adapter = new SettingsAdapter(this, R.layout.advsettings_list_item, items);
		setListAdapter(adapter);

		getListView();
		}


	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id)
	    {
		super.onListItemClick(listView, v, position, id);
		
		// Positions are indices into items, so case 0 is the B7 fix row.
		switch (position)
		    {
		    // B7 problem fix
		    
		    case 0:
		        showFixDialog(0);
		        break;
		    
		    default:
		        // Shows the tapped row's text for any position that has no case of its own.
		        Toast.makeText(this, listView.getItemAtPosition(position).toString(), Toast.LENGTH_LONG).show();
		        break;
		    }
		}

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        switch (item.getItemId())
            {
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
            }

        // Up is consumed above with true; every other item goes to the base class.
        return super.onOptionsItemSelected(item);
        }


    @Override
    protected void onResume()
        {
        super.onResume();
        
        // Show the Up button in the action bar.

        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so the Up button is set only
        // when one exists.
        if (actionBar != null)
            {
            actionBar.setDisplayHomeAsUpEnabled(true); 
            }
        }

	
	/***********************************************************************
	 * Maps the item strings to the list rows.  This is where the
	 * "Separator" lines are distinguished from selections.
	 **********************************************************************/

	class SettingsAdapter extends ArrayAdapter<String>
		{
		
		public SettingsAdapter(Context context, int layout, String[] values) 
			{
			super(context, layout, values);
			}

		@Override
        public boolean areAllItemsEnabled()
		    {
		    // Returning false makes ListView ask isEnabled for each row.
		    return false;       // for list item separation
		    }

		@Override
        public boolean isEnabled(int i)
		    {
		    // For example, index 1 is "", so that separator row cannot be selected.
		    return items[i].length() != 0;    // only selectable is length !=0
		    }
		
		@Override
		public View getView(int i, View convertView, ViewGroup parent)
			{
			// Uses the same empty-string rule as isEnabled, so the look of a row and whether it
			// can be selected stay in step.
			boolean isSeparator = (items[i].length() == 0);
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(isSeparator ? R.layout.settings_separator 
					                                : R.layout.advsettings_list_item,
					                           parent, false);
			// Both layouts need a TextView with id itemtext, or textField is null and setText
			// throws.
			TextView textField = (TextView)row.findViewById(R.id.itemtext);
			String label = items[i];
			if (i==0)
			    {
			    // Row 0 shows the live state of Main.unprocessedMic instead of its static text.
			    label = Main.unprocessedMic ? "B7 problem fix (ON)" : "B7 problem fix (OFF)";
			    }
			textField.setText(label);
			return row;  
			}
		}


	}
