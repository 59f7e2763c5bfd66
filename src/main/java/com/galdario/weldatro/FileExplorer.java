/*
 * Lets the user pick a file from the app's files directory and acts on it according to the static
 * pickMode. Modes 1 and 3 browse folders of .tun tunings; mode 2 lists .tem temperaments and mode
 * 4 lists .txt reports, both from the root folder only. loadDirectory fills filePaths and the
 * adapter in the same order, so a row position indexes both. A click loads the file, sets a result
 * code and finishes, while mode 2 passes through HTOptions first. The static helpers read and
 * write the tuning, temperament and pitch formats directly into shared static state in
 * TuningState, Sel3part, TemperamentOffsets, Overpull and Exam.
 */
package com.galdario.weldatro;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import weldatro.calibration.TemperamentOffsets;

public class FileExplorer extends ListActivity
	implements RenameDialog.OnRenameListener {

	/**
	 * Request code for the HTOptions step. onActivityResult and the temperament pick in
	 * onListItemClick use the literal 993, so the two must stay equal.
	 */
	private final int htRequestCode = 993;

	private ListView listView;
	private TextView pathView;

	/**
	 * Full path of each row, in the same order as the adapter entries. It is rebuilt by every
	 * successful loadDirectory and indexed by position in onListItemClick, FileListAdapter.getView
	 * and ItemLongClickListener.
	 */
	List<String> filePaths = null;
	/**
	 * Folder last given to loadDirectory; passing null lists it again, which is how search
	 * refreshes stay in the same folder.
	 */
	private String currentPath;
	/**
	 * Parent of the listed folder, or null when the root is listed, in which case onClickBack
	 * closes the activity.
	 */
	private String parentPath;

	public static Intent intentFor(Context context) {
		return new Intent(context,FileExplorer.class);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// searchMode is static and outlives an earlier picker, so any old filter is turned off
		// here; matchesSearch returns true for every name in mode 0 even if searchText is still
		// set.
		searchMode = 0;
		// The cancel button only matters when a non-equal temperament is active, because
		// onClickCancel switches it off.
		if(pickMode == 2) {
			// Temperament picker has extra buttons
			setContentView(R.layout.file_explorer_plus);
			Button cancelButton = (Button) findViewById(R.id.cancelButton);
			if(!TuningState.nonEqualTemperament)
				cancelButton.setVisibility(View.INVISIBLE);
		}
		else {
			setContentView(R.layout.file_explorer);
		}
		
		pathView = (TextView) findViewById(R.id.path);
		// Start in the last used folder, else in the root folder.
		if(!loadDirectory(TuningState.folderPath)) {
			// In odd modes the successful listing below also runs updateFolderState, which writes
			// folderPath again.
			TuningState.folderPath = rootPath;
			loadDirectory(rootPath);
		}

		listView = getListView();

        // A long press opens the delete and rename menu through ItemLongClickListener, which reads
        // filePaths from this activity.
        listView.setOnItemLongClickListener(new ItemLongClickListener(this));
        
    	String ss = "Load tuning file...";
    	// Title depends on what is being picked
    	if(pickMode == 2) {
    		if(TuningState.nonEqualTemperament)
    			ss = "Load/Cancel non-equal temperament";
			else ss = "Load non-equal temperament";
			// Only mode 2 shows the up arrow; tapping it arrives as android.R.id.home and closes
			// the picker, the same as the exit item.
			ActionBar actionBar = getActionBar();
			if(actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Modes 3 and 4 replace the default title; mode 2 keeps the title chosen above because
		// neither branch matches it.
		if(pickMode == 4)
			ss = "Pick exam report";
		else if(pickMode == 3)
			ss = "Pick master tuning";
		setTitle(ss);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.loadfile_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the items handled here and passes any other id to the superclass.
		int itemId = item.getItemId();
		if(itemId == android.R.id.home || itemId == R.id.action_exit) {
			finish();
		}
		else if(itemId == R.id.action_help) {
			// Help topic depends on what is being picked
			int topic = 0;
			// Topic stays 0 for any other pickMode, and then no help is shown.
			if(pickMode == 1)
				topic = 6;
			else if(pickMode == 2)
				topic = 9;
			else if(pickMode == 3)
				topic = 20;
			else if(pickMode == 4)
				topic = 21;
			if(topic > 0)
				Help.showTopic(this, topic);
		}
		else if(itemId == R.id.action_search) {
			showSearchDialog();
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void showReadError() {
		new AlertDialog.Builder(this)
		.setTitle("Error reading file")
		.setPositiveButton("OK", null)
		.show();
	}

	/**
	 * Starts entry of a new temperament; onActivityResult continues only when EnterHT returns
	 * result 6 under request code 10.
	 */
	public void onClickNew(View ignore) {
		Intent intent = new Intent(this, EnterHT.class);
		startActivityForResult(intent, 10);
	}

	public void onClickCancel(View ignore) {
		// Switches the non-equal temperament off and returns result 6 at once, the same code the
		// finished temperament path returns.
		TuningState.nonEqualTemperament = false;
		setResult(6);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chain runs EnterHT (10) and then HTOptions (993). Any other request code, or a
		// result other than 6 from EnterHT, does nothing, so the picker stays open.
		if(requestCode == 10
				&& resultCode == 6) {
			// A new temperament was entered with all 12 offsets; continue with its options.
			TuningState.nonEqualTemperament = true;
			Intent intent = new Intent(this, HTOptions.class);
			startActivityForResult(intent,htRequestCode);
		}
		else if(requestCode == 993) {
			// Temperament options are done. The entry above or loadTemperament turned the
			// temperament on only when all 12 offsets are known; backing out turns it off.
			if (resultCode != 6)
				TuningState.nonEqualTemperament = false;
			// After the options step the picker always closes with result 6, whatever result
			// HTOptions gave.
			setResult(6);
			finish();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position indexes filePaths because loadDirectory filled it in the same order as the
        // adapter rows.
        File file = new File(filePaths.get(position));
        if (file.isDirectory()) {
            if (file.canRead()) {
            	loadDirectory(filePaths.get(position));
	        }
			else {
	            new AlertDialog.Builder(this)
	            .setIcon(R.drawable.icon)
	            .setTitle("Not allowed to open folder [" + file.getName() + "]")
	            .setPositiveButton("OK", null)
	            .show();
	        }
        }
		else {
			// Selected a file.
			String file_name = stripExtension(file.getName());
			// Result 5 stays in place if no mode replaces it, for example when a failed read keeps
			// the picker open and the user later leaves it.
			setResult(5);
			if(pickMode == 1) {
				// Selected file to load.
				try {
					// optionArg 0 is a full load: parseTuningText resets the tuning first and then
					// applies every line.
					loadTuningFile(file, 0);
				} catch (Exception ignore) {
					// Nothing was loaded: the picker stays open, as in mode 4.
					showReadError();
					return;
				}
				TuningState.tuningName = file_name;
				// The current note takes its partial from the loaded table.
				TuningState.setNote(-1);
				OPHighestBass.normalizeSettings();
			    setResult(7);
			}
			else if(pickMode == 2) {
				// Selected file specifying a non-equal temperament
				loadTemperament(file);
				// loadTemperament shows no error of its own and sets nonEqualTemperament only when
				// all 12 offsets were read; the name is recorded either way.
				TuningState.temperamentName = file_name;
				// Continue with the temperament options; the result comes back with requestCode 993
				Intent intent = new Intent(this, HTOptions.class);
				// Returning without finish leaves the picker open until onActivityResult gets
				// request 993 and closes it with result 6.
				startActivityForResult(intent, 993);
				return;
			}
			else if(pickMode == 3) {
				// Master
				try {
					// optionArg 1 reads only the note lines, into Exam.centDeviations; a read
					// error is ignored and result 6 is still returned.
					loadTuningFile(file, 1);
				} catch (Exception ignore) { }
				setResult(6);
			}
			else if(pickMode == 4) {
				// Even modes list only rootPath, so the bare file name resolved against rootPath
				// is the clicked file.
				String shortFileName = file.getName();
				String r;
				try {
					File readFile = new File(rootPath, shortFileName);
					// This needs complete file name with extension
					r = readFileText(readFile);
				} catch (Exception ignore) {
					showReadError();
					return;
				}
				Intent result_data = new Intent();
				// The caller gets the name without its extension and the whole text, with lines
				// ending in "\n" as readAll builds them.
				result_data.putExtra("returnedName", stripExtension(shortFileName));
				result_data.putExtra("returnedString", r);
				setResult(6, result_data);
			}
			finish();
		}
	}

	public void onClickBack(View ignore) {
		// In even modes loadDirectory always lists the root and sets parentPath to null, so Back
		// closes those pickers at once.
		if(parentPath == null) {
			finish();
		}
		else {
			File father = new File(parentPath);
			// A parent that is not a directory is ignored and the list stays as it is.
			if(father.isDirectory())
				if(father.canRead())
					loadDirectory(parentPath);
				else {
		            new AlertDialog.Builder(this)
		            .setIcon(R.drawable.icon)
		            .setTitle("Not allowed to open folder [" + father.getName() + "]")
		            .setPositiveButton("OK", null)
		            .show();
				}

		}
	}


	/**
	 * Number of entries in the last listing, shown in the search dialog as the match count.
	 */
	private int foundCount;
	/**
	 * 0 means no filter, 1 matches a name prefix, and 2 matches the text anywhere in the name. The
	 * field is static so the FileFilter and matchesSearch see the same value.
	 */
	private static int searchMode = 0;
	public static String searchText = "";

	// Lets the user filter the list by a name prefix or a contained text
	private void showSearchDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.file_search_dialog, (ViewGroup) findViewById(R.id.layout_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		// The dialog starts as a prefix search with empty text, which matches every name until the
		// user types.
		searchMode = 1;
		searchText = "";
		AlertDialog dialog = builder.create();
		final EditText searchEdit = (EditText) layout.findViewById(R.id.edText);
		final TextView numFound = (TextView) layout.findViewById(R.id.numFound);
		RadioGroup searchMethod = (RadioGroup) layout.findViewById(R.id.searchMethod);
		// OK only closes the dialog and keeps the current filter on the list.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) { }
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				// Cancel drops the filter and lists the same folder again in full.
				searchMode = 0;
				loadDirectory(null);
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				searchText = searchEdit.getText().toString();
				// A null path relists currentPath without resetting searchMode; any non-null path
				// would switch the filter off.
				loadDirectory(null);
				// foundCount was just set by loadDirectory, so the count matches the list now
				// shown.
				numFound.setText("(" + foundCount + " found )");
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) { }
		});
		searchMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.startingWith)
					searchMode = 1;
				else if(checkedId == R.id.containing)
					searchMode = 2;
				loadDirectory(null);
				numFound.setText("(" + foundCount + " found )");
			}
		});
		dialog.setTitle("Search for file?");
		dialog.show();
	}

	/**
	 * Returns true when searchText is empty or searchMode is neither 1 nor 2. Both search modes
	 * ignore letter case.
	 */
	public static boolean matchesSearch(String fileName) {
		int sl = searchText.length();
		if(sl == 0)
			return true;
		if(searchMode == 1) {
			// regionMatches fails when fileName is shorter than searchText, so a search text
			// longer than the name matches nothing.
			return fileName.regionMatches(true, 0, searchText, 0, sl);
		}
		else if(searchMode == 2) {
			// Search for searchText anywhere in fileName
			// Case insensitive
			char ch = Character.toLowerCase(searchText.charAt(0));
			char CH = Character.toUpperCase(searchText.charAt(0));
			// Start positions are tried from the last one that still fits down to 0. For example,
			// "Grand.tun" (9 characters) with "and" (3) tries 6, 5, 4 and 3, then matches at 2. If
			// searchText is longer than fileName, i0 is negative and the loop is skipped, which
			// gives false.
			int i0 = fileName.length() - sl;
			for(int i1=i0; i1>=0; i1--) {
				char c1 = fileName.charAt(i1);
				// Both case forms of the first search character are tested before the full
				// case-insensitive regionMatches.
				if(c1 == ch || c1 == CH) {
					if(fileName.regionMatches(true,i1,searchText,0,sl)) {
						return true;
					}
				}

			}
			return false;
		}
		return true;
	}

    /**
     * Set by ItemActionListener when rename is chosen; this activity is the dialog's
     * OnRenameListener and receives onRenameFinished.
     */
    RenameDialog renameDialog;

    @Override
	public void onRenameFinished(String message) {
		// Relists TuningState.folderPath, which updateFolderState keeps equal to the listed folder
		// in odd modes; even modes list rootPath whatever path is passed. A null message becomes
		// "Renaming Done".
		loadDirectory(TuningState.folderPath);
		if(message == null)
			message = "Renaming Done";
		Log.i("rtsi",message);

        new AlertDialog.Builder(this)
                .setTitle(message)
                .setPositiveButton("OK", null)
                .show();
	}

    // Lists the given folder, or the current one when newPath is null.
    // Returns false if the folder can't be listed.
	final boolean loadDirectory(String newPath) {
		if(newPath != null) {
			// A new folder ends any search, while refresh calls pass null to keep the filter.
			searchMode = 0;
			currentPath = newPath;
		}

        String path = currentPath;
		if((pickMode & 1) == 0) {
            // Only tuning picks browse folders; other picks list the root folder
            path = rootPath;
            pathView.setText("");
        }

        final File f = new File(path);
		FileFilter filter = new FileFilter() {

			public boolean accept(File file) {
				String name = file.getName();
				boolean accepted = false;
				// Odd modes accept directories as well as .tun files so folders stay browsable;
				// the search filter below applies to folder names too.
				if((pickMode & 1) != 0) {
					accepted = file.isDirectory() || isTunFile(name);
				}
				else if(pickMode == 2) {
					// Filter for name.tem files, non-equal temperaments
					accepted = isTemFile(name);
				}
				else if(pickMode == 4) {
					// Filter for name.txt files, exam reports
					accepted = isTxtFile(name);
				}
				return accepted && matchesSearch(name);
			}
		};
		// listFiles returns null when the path is not a readable directory; the false result makes
		// onCreate fall back to the root.
		File[] files = f.listFiles(filter);
		if (files == null)
			return false;
        // Odd modes show the folder name on a blue label; even modes cleared the label above.
        if( (pickMode&1) != 0) {
            //Tell the user which directory they are in
            pathView.setText(path.equals(rootPath) ? "(in root folder)" : "(in: "+f.getName()+")");
            pathView.setBackgroundColor(0xFF8080FF); //blue
            pathView.setTextColor(0xFF000000); //black
        }

		// Sort the file list, directories first, and only case insensitive
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				// Directories map to 1 and files to 0, so a directory f1 against a file f2 gives 0
				// - 1 = -1 and sorts first; within each group names compare ignoring case.
				int i1 = f1.isDirectory() ? 1 : 0;
				int i2 = f2.isDirectory() ? 1 : 0;
				if(i1 != i2) {
					return i2 - i1;
				}
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});

		ArrayAdapter<String> adapter = new FileListAdapter(FileExplorer.this,R.layout.file_explorer_row,R.id.rowtext);

        // At the root parentPath is null, so Back closes the picker instead of leaving the app's
        // folder.
        parentPath = path.equals(rootPath) ? null : f.getParent();
		// filePaths and the adapter are filled in one loop, so row i and filePaths.get(i) describe
		// the same file.
		filePaths = new ArrayList<String>();
		for (int i=0; i < files.length; i++) {
			File file = files[i];
			filePaths.add(file.getPath());
			adapter.add(file.getName());
		}
		foundCount = files.length;
		setListAdapter(adapter);

		// Only odd modes remember the folder; in even modes it would otherwise be overwritten with
		// rootPath.
		if((pickMode & 1) != 0) {
            updateFolderState(path);
		}
		return true;
	}

    // Track current download directory. The root, and an optional additional subdirectory beneath it.
    public static void updateFolderState(String path) {
        // A path under rootPath keeps the rest as subfolder: rootPath + "/Samples" gives
        // "/Samples", and rootPath itself gives an empty string. Any other path falls back to the
        // root with subfolder null.
        if(path.startsWith(rootPath) ) {
            TuningState.subfolder = path.substring(rootPath.length());
            TuningState.folderPath = path;
        }
        else {
            TuningState.subfolder = null;
            TuningState.folderPath = rootPath;
        }
    }

    static public String stripExtension(String name) {
		// Only a four-character ending made of a dot and three characters is removed. "Grand.tun"
		// (length 9) has '.' at index 5 and becomes "Grand", while "a.text" is unchanged. Names
		// shorter than 5 characters come back unchanged.
		int i = name.length() - 4;
		if(i < 1)
			return name;
		if(name.charAt(i) == '.')
			name = name.substring(0,i);
		return name;
	}

	/**
	 * Evaluated when the class loads, so MyApp.appContext must already be set before FileExplorer is
	 * first used.
	 */
	public static final String rootPath = MyApp.appContext.getFilesDir().getAbsolutePath(); // program files location
	/**
	 * Chooses how the list is filtered and what a click does. The titles in onCreate give 1 load
	 * tuning, 2 non-equal temperament, 3 master tuning and 4 exam report. When bit 0 is set,
	 * folders can be browsed.
	 */
	public static int pickMode;

	private static int parseNoteIndex(String line) {
		// Extract the note name and convert to a pitch class
		int a=TuningState.noteNameStart(line), b=TuningState.noteNameEnd(line);
		// The digit "1" is appended to the note name before parsing. A non-negative result is
		// reduced mod 12 (14 becomes 2), so every octave maps to one of 12 classes; negative
		// results pass through for callers to reject.
		int v = TuningState.parseNote( line.substring(a, b) + "1");
		if(v >= 0)
			v %= 12;
		return v;
	}
	
	static public boolean isTemFile(String tem) {
		int len = tem.length();
		// At least one character must come before ".tem", and the test is case-sensitive, so
		// ".tem" alone or "Name.TEM" is rejected.
		if(len < 5)
			return false;
		return tem.charAt(len - 4) == '.' &&
				tem.charAt(len - 3) == 't' &&
				tem.charAt(len - 2) == 'e' &&
				tem.charAt(len - 1) == 'm';
	}
	
	static public boolean isTxtFile(String tem) {
		int len = tem.length();
		// Same test as isTemFile, for a lower-case ".txt" ending.
		if(len < 5)
			return false;
		return tem.charAt(len - 4) == '.' &&
				tem.charAt(len - 3) == 't' &&
				tem.charAt(len - 2) == 'x' &&
				tem.charAt(len - 1) == 't';
	}
	
	public static void copySamplesFromAssets() {
		String samplesFolder;
		AssetManager am = MyApp.appContext.getAssets();
		// Copy shipped .tem and .tun files; .tem files and Average.tun go to the root folder,
		// the other tunings to the Samples subfolder
		try {
			// Lists the top level of the assets; any exception stops all remaining copies without
			// a message.
			String assList[] = am.list("");
			File sampleDir = new File(rootPath, "Samples");
			// mkdir fails quietly when Samples already exists, and the existing folder is then
			// used.
			sampleDir.mkdir();
			samplesFolder = sampleDir.getPath();
			boolean to_root;
			for(String f : assList) {
				to_root = isTemFile(f);
				if(to_root || isTunFile(f)) {
					InputStream is = am.open(f);
					if(f.compareTo("Average.tun") == 0)
						to_root = true;
					String dest_folder = to_root ? rootPath : samplesFolder;
					// FileOutputStream truncates, so a file of the same name is overwritten on
					// every copy.
					OutputStream os = new FileOutputStream(dest_folder + "/" + f);
					copyStream(is, os);
					is.close();
					os.flush();
					os.close();
				}
			}
		}
		catch(Exception ignore) {
		}
	}
	
	public static void resetTuning() {
		// Puts shared tuning state back to its defaults. parseTuningText calls this first on a
		// full load, so values a file does not mention don't carry over from the previous tuning.
		TuningState.nonEqualTemperament = false;
		Main.tuningSavePending = true;
		Main.fftEngine.GetPitch(73);

		TuningState.bassInterval = TuningState.defaultIntervalSelFirst;
		TuningState.trebleInterval = TuningState.defaultIntervalSelSecond;
		TuningState.strutsFirst = 0;
		TuningState.strutsSecond = 0;
		TuningState.temperamentState = 0;

		int i;
		// All 88 keys get their default partial, a zero offset and zero flags.
		for(i=0; i<88; i++) {
			TuningState.partials[i] = TuningState.defaultPartials[i];
			TuningState.noteOffsets[i] = 0.0f;
			TuningState.noteFlags[i] = 0;
		}
		TuningState.notesEdited = false;
		
		Main.fftEngine.ClearIHConstant(-1);

		Tedit.selectedKey = 0;
		TuningState.bassCursorMode = 255;     // bass cursor mode
		// Cleared here so parseTuningText leaves it null when the file has no "_" lines.
		Notations.savedNotations = null;
		Sel3part.restoreDefaults();
	}
	
	private static String readAll(InputStream is)
			throws IOException {
		// readLine strips "\r\n", "\n" or "\r", and each line is ended again with "\n", so the
		// text always uses the '\n' that parseTuningText splits on; "A\r\nB" becomes "A\nB\n".
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while((line = br.readLine()) != null)
			sb.append(line).append("\n");
		br.close();
		return sb.toString();
		
	}
	
	public static String readFileText(File f)
			throws IOException {
		FileInputStream fis = new FileInputStream(f);
		String ss = readAll(fis);
		fis.close();
		return ss;
	}
	
	public static boolean isTunFile(String tun) {
		// Case-sensitive ".tun" test with at least one character before it, as in isTemFile.
		int len = tun.length();
		if(len < 5)
			return false;
		return tun.charAt(len - 4) == '.' &&
				tun.charAt(len - 3) == 't' &&
				tun.charAt(len - 2) == 'u' &&
				tun.charAt(len - 1) == 'n';
	}

	/**
	 * optionArg 0 resets and then loads a whole tuning. optionArg 1 reads only note lines into the
	 * exam data and compares their partials. Any other value skips the reset but applies every
	 * line.
	 */
	public static void parseTuningText(String rx, int optionArg) {
    /*
     * Expects something like this:
	Ver 2.4\r\n
	Template 27.5000000 1.024 440.0000000 1.020\r\n
	IntervalSel 1 0\r\n
	BasicOffset -4.33\r\n
	OPParms 0 1\r\n
	A 0 13.9  0.00\r\n

	With optionArg == 1 only the note lines are read, into the exam data.
     */

		TuningState.loadedBasicOffset = 0.0f;
		int i0 = 0, i1;
		int k, mode;
		// Exam.partialsMismatch and threePartEnabled are cleared on every call, and only a
		// ThreePart line turns threePartEnabled back on.
		Exam.partialsMismatch = false;
		String arg2, arg3, arg4;
		float tuneFreq, tuneOffset;
		
		if(optionArg == 0) {
			// Loading a new tuning file, clear out the setup info
			resetTuning();
		}
        Sel3part.threePartEnabled = false;
        // Collects the text of "_" lines, each ended with "\r\n"; buildExportText writes them back
        // by splitting savedNotations on "\n" and prefixing "_".
        String notes_text = "";

		int len = rx.length();
		while(i0 < len) {
			// Lines are split on '\n' only. A last line without one runs to the end of the text,
			// and empty input skips the loop.
			i1 = rx.indexOf('\n', i0);
			if(i1 == -1)
				i1 = len;
			String line = rx.substring(i0, i1);
			i0 = i1 + 1;
			// Every line is first tried as a note line: a note name followed by partial, deviation
			// and offset columns, as buildExportText writes them.
			k = TuningState.parseNote(line);
			mode = 0;
			tuneFreq = tuneOffset = 0;
			if(k >= 0) {
				// Extract the freq and offset, if it starts with a valid note name
				try {
					arg2 = TuningState.skipToken(line);
					// After the note token come the partial (int), the total deviation kept in
					// tuneFreq, and the raw offset. A bad number sets k to -1, so nothing from
					// that line is stored.
					mode = TuningState.parseInt(arg2);
					arg3 = TuningState.skipToken(arg2);
					tuneFreq = TuningState.parseFloat(arg3);
					arg4 = TuningState.skipToken(arg3);
					tuneOffset = TuningState.parseFloat(arg4);
				}
				catch(NumberFormatException ignore) {
					k = -1;
				}
			}

			// Only key indexes 0 to 87 are stored.
			if(k >= 0 && k < 88) {
				if(optionArg == 1) {
					// Exam loads keep the second column, the total deviation, and flag any key
					// whose partial differs from the current table.
					Exam.centDeviations[k] = tuneFreq;
					if(mode != TuningState.partials[k])
						Exam.partialsMismatch = true;
				}
				else {
					// Full loads keep only the last column, the raw offset; buildExportText
					// computes the total deviation from it again.
					TuningState.noteOffsets[k] = tuneOffset;
					TuningState.partials[k] = mode;
				}
			}

			// Exam loads skip keyword lines. A bad number drops the rest of that line only.
			if(optionArg != 1)
				try {
					if(line.startsWith("Template")) {
						// Skips the 8 letters of "Template"; four floats follow.
						arg2 = line.substring(8);
						float param1 = TuningState.parseFloat(arg2);
						arg3 = TuningState.skipToken(arg2);
						float param2 = TuningState.parseFloat(arg3);
						arg4 = TuningState.skipToken(arg3);
						float param3 = TuningState.parseFloat(arg4);
						float param4 = TuningState.parseFloat(TuningState.skipToken(arg4));
						Main.fftEngine.DoAdjust(0, param1, param2, param3, param4);
						TuningState.templateLoaded = true;
					}
					else if(line.startsWith("IntervalSel")) {
						// Two ints follow: the bass and then the treble interval selection.
						arg2 = TuningState.skipToken(line);
						k = TuningState.parseInt(arg2);
						arg2 = TuningState.skipToken(arg2);
						i1 = TuningState.parseInt(arg2);
						TuningState.bassInterval = k;
						TuningState.trebleInterval = i1;
						Tedit.applyParameters();
					}
					else if(line.startsWith("ThreePart")) {
						// Seven ints in the order buildExportText writes for ThreePart; the last
						// goes through Sel3part.clampMidLocation before it becomes middleLocation.
						arg2 = TuningState.skipToken(line);
						int up0 = TuningState.parseInt(arg2);
						arg2 = TuningState.skipToken(arg2);
						int up1 = TuningState.parseInt(arg2);
						arg2 = TuningState.skipToken(arg2);
						int up2 = TuningState.parseInt(arg2);
						arg2 = TuningState.skipToken(arg2);
						int down0 = TuningState.parseInt(arg2);
						arg2 = TuningState.skipToken(arg2);
						int down1 = TuningState.parseInt(arg2);
						arg2 = TuningState.skipToken(arg2);
						int down2 = TuningState.parseInt(arg2);
						arg2 = TuningState.skipToken(arg2);
						int keyArg = TuningState.parseInt(arg2);
						TuningState.skipToken(arg2);
						int key = Sel3part.clampMidLocation(keyArg);
						Sel3part.bassNrtr = up0;
						Sel3part.middleNrtr = up1;
						Sel3part.trebleNrtr = up2;
						Sel3part.bassDnmr = down0;
						Sel3part.middleDnmr = down1;
						Sel3part.trebleDnmr = down2;
						Sel3part.middleLocation = key;
						Sel3part.threePartEnabled = true;
						Tedit.applyParameters();
					}
					else if(line.startsWith("BasicOffset")) {
						// Stored only in loadedBasicOffset; loadNamedTuning copies it into
						// centsOffset after a successful load.
						arg2 = line.substring(11);
						tuneFreq = TuningState.parseFloat(arg2);
						TuningState.loadedBasicOffset = tuneFreq;
					}
					else if(line.startsWith("IHCon")) {
						// Skips "IHCon"; a note name and a float follow, as buildExportText writes
						// them.
						arg2 = line.substring(5);
						k = TuningState.parseNote(arg2);
						arg3 = TuningState.skipToken(arg2);
						tuneOffset = TuningState.parseFloat(arg3);
						Main.fftEngine.AddIHConstant(k, tuneOffset);
					}
					else if(line.startsWith("TempName")) {
						// substring(9) skips "TempName " with its space, and any TempName line
						// turns the non-equal temperament on.
						TuningState.temperamentName = line.substring(9).trim();
						TuningState.nonEqualTemperament = true;
					}
					else if(line.startsWith("Offset")) {
						// Takes the text from index 7 to the end of the second token, the note
						// name and its value, which parseNoteIndex and parseOffsetValue then read.
						// Values outside -99.9 to 99.9 are ignored.
						String note = line.substring(7, TuningState.tokenEnd(line, TuningState.tokenEnd(line, 7)));
						k = parseNoteIndex(note);
						if(k >= 0 && k < 12) {
							tuneOffset = parseOffsetValue(note);
							if(-99.9f < tuneOffset && tuneOffset < 99.9f)
								TemperamentOffsets.values[k] = tuneOffset;
						}
					}
					else if(line.startsWith("OPParms")) {
						arg2 = TuningState.skipToken(line);
						k = TuningState.parseInt(arg2);
						arg2 = TuningState.skipToken(arg2);
						i1 = TuningState.parseInt(arg2);
						TuningState.bassBridgeHighest = k;
						TuningState.woundHighest = i1;
						OPHighestBass.normalizeSettings();
					}
					else if(line.startsWith("TT")) {
						arg2 = TuningState.skipToken(line);
						k = TuningState.parseInt(arg2);
						arg2 = TuningState.skipToken(arg2);
						i1 = TuningState.parseInt(arg2);
						// TT carries the temperament key offset and mode that buildExportText
						// writes after the Offset lines.
						TemperamentOffsets.keyOffset = k;
						TemperamentOffsets.mode = i1;
					}
					else if(line.startsWith("Struts")) {

						arg2 = TuningState.skipToken(line);
						k = TuningState.parseInt(arg2);
						arg2 = TuningState.skipToken(arg2);
						i1 = TuningState.parseInt(arg2);
						TuningState.strutsFirst = k;
						TuningState.strutsSecond = i1;
						OPHighestBass.normalizeSettings();
					}
					else if(line.startsWith("_"))
						notes_text += line.substring(1) + "\r\n";
				}
				catch(NumberFormatException ignore) { }

		}

		// Re-calculate the tuning bass cursor parameters.
		Tedit.updateBaseKey();

        // With no "_" lines, Notations.savedNotations keeps its earlier value, which is null after
        // resetTuning.
        if(notes_text.length() > 0)
			Notations.savedNotations = notes_text;
	}

	/*	12 line file of temperament offsets
	 */
	public static void writeOffsets(File file) {
		BufferedOutputStream wr = null;
		try {
			// Each of the 12 lines is the pitch-class name padded to 3 characters and the offset
			// with two decimals; 1.5 gives " 1.50". Locale.US keeps '.' as the decimal mark, and
			// loadTemperament reads this layout back.
			wr = new BufferedOutputStream(new FileOutputStream(file));
			for(int i=0; i<12; i++) {
				wr.write(String.format(Locale.US,
						"%-3.3s %5.2f\r\n",TuningState.pitchClassName(i),TemperamentOffsets.values[i]).getBytes());
			}
		}
		catch(IOException ignore) {

		}
		finally {
			if(wr != null)
				try {
					wr.close();
				}
				catch(IOException ignore) {}
		}
	}

	public static void writePitches(File file) {
		BufferedOutputStream wr = null;
		try {
			wr = new BufferedOutputStream(new FileOutputStream(file));
			// One line per key in key order: keys with hasPitch 0 become "---", and the rest are
			// written 7 wide with two decimals.
			for(int i=0; i<88; i++) {
				// Use '.' exclusively
				String ss = Overpull.hasPitch[i] == 0 ? "---\r\n" :
					String.format(Locale.US,"%7.2f\r\n", Overpull.pitches[i]);
				wr.write(ss.getBytes());
			}
		}
		catch(IOException ignore) {

		}
		finally {
			if(wr != null)
				try {
					wr.close();
				}
				catch(IOException ignore) {}
		}
	}

	/*	Reads up to 88 pitches, one per line; lines that aren't numbers mark a key without a pitch.
	 */
	public static void loadPitches(File file) {
		// Line i goes to key i. Reading stops at 88 lines or at end of file, and keys after the
		// last line keep their old values. An IOException ends the read without a message.
		try {
			BufferedReader rd = new BufferedReader(new FileReader(file));
			int i = 0;
			do {
				String line = rd.readLine();
				if(line == null)
					break;
				try {
					float pitch = TuningState.parseFloat(line);
					Overpull.hasPitch[i] = 1;
					Overpull.pitches[i] = pitch;
				}
				catch(NumberFormatException ignore) {
					Overpull.hasPitch[i] = 0;
				}
			} while(++i < 88);
			rd.close();
		}
		catch(IOException ignore) { }
	}

	private static float parseOffsetValue(String line) {
		// Reads the text from the end of the note name to the end of that token as the offset
		// value.
		int n = TuningState.noteNameEnd(line);
		float OFFSET = TuningState.parseFloat(line.substring(n, TuningState.tokenEnd(line, n)));
		
		return OFFSET;
	}
	
	private static void loadTemperament(File file) {
		float result[] = new float[12];
		float offset;
		int k;
		String line;
		BufferedReader rd;
		// -9999.9 marks a pitch class not yet read. Accepted values lie strictly between -99.9 and
		// 99.9, so the later > -999.9 test tells them apart. A later line for the same class
		// replaces an earlier one.
		for(k=0; k<12; k++)
			result[k] = -9999.9f;
		try {
			// A read error returns before any shared state changes.
			rd = new BufferedReader(new FileReader(file));
			while( (line = rd.readLine()) != null ) {
				try {
					k = parseNoteIndex(line);
					if(k >= 0 && k < 12) {
						offset = parseOffsetValue(line);
						if(-99.9f < offset && offset < 99.9f)
							result[k] = offset;
					}
					
				}
				catch(NumberFormatException ignore) { }
			}
			rd.close();
		}
		catch(IOException ignore) { return; }
		
		// The temperament counts as non-equal only if all 12 offsets were read
		TuningState.nonEqualTemperament = true;
		for(k=0; k<12; k++) {
			// Classes that were read are copied even when others are missing; 11 good lines update
			// 11 values and leave nonEqualTemperament false.
			if(result[k] > -999.9f)
				TemperamentOffsets.values[k] = result[k];
			else
				TuningState.nonEqualTemperament = false;
		}
		TuningState.temperamentState = 3;
	}


	/**
	 * a is passed through as parseTuningText's optionArg.
	 */
	private static void loadTuningFile(File file, int a) throws IOException {
		String fileTextContainer = readFileText(file);
		parseTuningText(fileTextContainer, a);
	}

	/*
	 *	Returns 0 if successful
	 * 	   -1 if failed.
	 */
	public static int loadNamedTuning(String tun, boolean inDownloads) {
		// inDownloads picks rootPath, otherwise the remembered folder. Any exception from reading
		// or parsing gives -1, and centsOffset takes loadedBasicOffset only on success.
		String fullPath = (inDownloads ? rootPath : TuningState.folderPath);
		fullPath += "/" + tun;
		File tfi = new File(fullPath);
		boolean err = false;
		try {
			loadTuningFile(tfi, 0);
			TuningState.centsOffset = TuningState.loadedBasicOffset;
		} catch(Exception ignore) {
			err = true;
		}
		return err ? -1 : 0;
	}

	void deleteRecursive(File fileOrDirectory) {
	    // File.delete removes only empty directories, so the children are deleted first; a plain
	    // file is deleted directly.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}

	// Write out the current contents of the TuningState.
	public static String buildExportText() {
		// Line order: Ver, Template, the temperament block, IntervalSel, optional ThreePart,
		// BasicOffset, OPParms, optional Struts, IHCon lines, 88 note lines, then "_" note lines.
		// Every line ends with "\r\n".
		int i;
		// Format read back by parseTuningText
		String output =
			"Ver 2.4\r\n"
				+ String.format(Locale.US,"Template %8.7f %5.4f %8.7f %5.4f\r\n",
					Main.fftEngine.IHform(1008), Main.fftEngine.IHform(1009),
					Main.fftEngine.IHform(1010), Main.fftEngine.IHform(1011));

		// TempName, the 12 Offset lines and TT appear only for a non-equal temperament; on
		// reading, TempName is what turns it back on.
		if(TuningState.nonEqualTemperament) {
			output += String.format(Locale.US, "TempName %s\r\n",TuningState.temperamentName);

			StringBuilder sb = new StringBuilder();
			for(i=0; i<12; i++)
				sb.append(String.format(Locale.US, "Offset %-2.2s %6.2f\r\n",
						TuningState.pitchClassName(i), TemperamentOffsets.values[i]));
			output += sb.append(String.format(Locale.US,"TT %1d %1d\r\n",
					TemperamentOffsets.keyOffset,TemperamentOffsets.mode)).toString();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Locale.US, "IntervalSel %1d %1d\r\n", TuningState.bassInterval, TuningState.trebleInterval));
		if(Sel3part.threePartEnabled)
			sb.append(String.format(Locale.US, "ThreePart %1d %1d %1d %1d %1d %1d %1d\r\n",
				Sel3part.bassNrtr,Sel3part.middleNrtr,Sel3part.trebleNrtr,
				Sel3part.bassDnmr,Sel3part.middleDnmr,Sel3part.trebleDnmr,Sel3part.middleLocation));

		// BasicOffset is written from centsOffset, which loadNamedTuning sets from
		// loadedBasicOffset.
		output += sb.append(String.format(Locale.US, "BasicOffset %4.2f\r\n", TuningState.centsOffset))
				.append(String.format(Locale.US,"OPParms %1d %1d\r\n", TuningState.bassBridgeHighest, TuningState.woundHighest)).toString();

		// Struts is left out when strutsFirst is 0, which is also the value resetTuning sets
		// before a full load.
		if(TuningState.strutsFirst != 0)
			output += new StringBuilder().append(String.format(Locale.US,
				"Struts %1d %1d\r\n", TuningState.strutsFirst,TuningState.strutsSecond)).toString();

		// Only the inharmonicity constants that exist
		for(i=0; i<88; i++) {
			if(Main.fftEngine.GetIHConstantExists(i) > 0)
				output += new StringBuilder().append(
					String.format(Locale.US, "IHCon %-3.3s %5.3f\r\n",
						TuningState.noteName(i), Main.fftEngine.GetIHConstantValue(i))).toString();
		}
		// Columns are the note name padded to 3, the partial, the total deviation with one
		// decimal, and the raw offset with two. The total deviation is the offset plus
		// keyCentsOffset plus the temperament deviation. A full load reads back only the last
		// column.
		for(i=0; i<88; i++)
			output += new StringBuilder().append(String.format(Locale.US,
					"%-3.3s %1d %6.1f %6.2f\r\n",
				TuningState.noteName(i),TuningState.partials[i],
				TuningState.noteOffsets[i] + TuningState.keyCentsOffset(i) +
					TemperamentOffsets.getDeviation(i),
				TuningState.noteOffsets[i])).toString();

		if(Notations.savedNotations != null) {
			String notes = "";
			// Each stored line is written with a "_" prefix, which parseTuningText strips.
			for(String s : Notations.savedNotations.split("\\n"))
				notes += "_" + s + "\r\n";
			output += notes;
		}
		return output;
	}

	/*	Writes the current tuning in tuning-file format.
	 */
	public static void writeTuningFile(File file) {
		String output = buildExportText();
		BufferedOutputStream wr = null;
		try {
			wr = new BufferedOutputStream(new FileOutputStream(file));
			// getBytes uses the platform default charset; an IOException is ignored and the stream
			// is closed in finally.
			wr.write(output.getBytes());
		}
		catch(IOException ignore) {

		}
		finally {
			if(wr != null)
				try {
					wr.close();
				}
				catch(IOException ignore) {}
		}
	}
	
	private static void copyStream(InputStream in, OutputStream out)
			throws java.io.IOException {
		// Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
		byte[] buff = new byte[1024];
		int len;
		
		while((len = in.read(buff)) != -1) {
			out.write(buff, 0, len);
		}
	}
	
	/* 	Makes the specified directory if it doesn't already exist
	 */
	static public boolean ensureDirectory(File fpkg) {
		// Returns true if the path already is a directory or mkdir creates it. mkdir makes only
		// the last level, and an existing non-directory gives false.
		boolean did = true;
		if(!fpkg.exists()) {
			did = false;
			try {
				did = fpkg.mkdir();
			}
			catch(Exception ex) { }
		}
		if(!fpkg.isDirectory()) {
			did = false;
			// It exists, but its not a directory
		}
		return did;
	}

	/*	Makes the specified file if it doesn't already exist
	 */
	static public boolean ensureFile(File fpkg) {
		// Returns true if anything already exists at the path or createNewFile makes an empty
		// file; it does not check that the path is a regular file.
		boolean did = true;
		if(!fpkg.exists()) {
			did = false;
			try {
				did = fpkg.createNewFile();
			}
			catch(Exception ex) { }
		}
		return did;
	}

	public static String getExtension(String inf ) {
		// Returns file extension string, including leading period, else empty string if none found.
		String result = "";
		int len = inf.length();
		// As in stripExtension, only a four-character ending counts: "Grand.tun" gives ".tun", and
		// "ab.c" gives "" because it has fewer than 5 characters.
		if( len < 5 )
			return result;
		if( inf.charAt(len-4) == '.' )
			result = inf.substring(len-4);
		return result;
	}
	
	public static String stripNewlines(String rx) {
		// Removes every '\n', then trim drops whitespace, including '\r', at both ends only.
		return rx.replaceAll("\n","").trim();
	}

    /**
     * Row view for the listing. It looks up filePaths by position, so it relies on loadDirectory
     * filling both lists in the same order.
     */
    public class FileListAdapter extends ArrayAdapter<String> {
        private FileListAdapter(Context context, int resourceID, int textViewID) {
            super(context, resourceID, textViewID);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Every row can be clicked, folders included.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Rows are reused, so each branch below sets the icon and background again instead
                // of relying on the view's earlier state.
                convertView = FileExplorer.this.getLayoutInflater().inflate(R.layout.file_explorer_row, parent, false);
            }

            TextView tv = (TextView)convertView.findViewById(R.id.rowtext);
            String shortName = getItem(position);

            ImageView icon_picture = (ImageView)convertView.findViewById(R.id.icon);

            int bkg;

            File file = new File(filePaths.get(position));
            // Folders keep their full name and get the folder icon on dark gray; files lose their
            // extension and get a transparent icon on black.
            if(file.isDirectory()) {
                icon_picture.setImageResource(R.drawable.open120);
                bkg = 0xFF222222; //dark gray folders
            }
            else {
                //remove the tuning extension
                icon_picture.setImageResource(android.R.color.transparent);
                shortName = FileExplorer.stripExtension(shortName);
                bkg = 0xFF000000; //black files
            }
            tv.setText(shortName);
            tv.setTextSize(23);

            tv.setBackgroundColor(bkg);
            return convertView;
        }
    }

}
