/*
 * Lets the user browse folders below FileExplorer.rootPath, showing only subfolders and files that
 * FileExplorer.isTunFile accepts, and save the current tuning under a typed name. loadDirectory
 * fills filePaths and the list adapter in the same order, so one list position indexes both;
 * onListItemClick, onClickBack and the new-folder dialog all re-enter loadDirectory to change the
 * folder shown. onSaveButton creates or overwrites a .tun file in TuningState.folderPath, updates
 * shared TuningState and Main flags, and finishes with RESULT_OK. onCreate must bind folderLabel
 * before the first loadDirectory, which writes to it.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * SaveFile presents the file-save part of the file explorer.
 * 
 */

public class SaveFile extends ListActivity {
	/**
	 * Full paths of the listed entries, in the same order as the adapter rows; getView and
	 * onListItemClick look entries up here by row position.
	 */
	private List<String> filePaths = null;
	private TextView folderLabel;
	private EditText fileNameField;
	private EditText newFolderField;
	/**
	 * Null while the root folder is shown, so onClickBack then closes the activity instead of
	 * climbing.
	 */
	private String parentPath;
	/**
	 * Only the value 1 enables saving and the "Save as.." title; any other value leaves the save
	 * button inert.
	 */
	public static int saveMode;

	/**
	 * loadDirectory hooks up the list of files in the directory
	 */

	private boolean loadDirectory(String dirPath) {
		// Replaced before the folder is read, even when the read fails and false is returned.
		filePaths = new ArrayList<String>();
		FileFilter tunFiles = new FileFilter() {
			@Override
			public boolean accept(File file) {
				String fn = file.getName();
				return file.isDirectory() || FileExplorer.isTunFile(fn);
			}
		};
		File dDir = new File(dirPath);
		String nestLines = dDir.getName();
		boolean parentWanted = true;
		// The root is recognised by exact string equality, so an equivalent path spelled
		// differently still gets a parent.
		if (dirPath.equals(FileExplorer.rootPath)) {
			nestLines = "(in root folder)";
			parentWanted = false;
		} else
			nestLines = "in: " + nestLines;
		folderLabel.setText(nestLines);
		// listFiles returns null when the path is not a readable directory; onCreate reacts to the
		// false result by falling back to the root.
		File[] listFilesFound = dDir.listFiles(tunFiles);
		if (listFilesFound == null)
			return false;

		// Directories sort before files, then names compare ignoring case; e.g. a file against a
		// folder gives isDir1=0, isDir2=1 and returns 1, placing the file after.
		Arrays.sort(listFilesFound, new Comparator<File>() {
			@Override
			public int compare(File aFile1, File aFile2) {
				int isDir1, isDir2;
				isDir1 = aFile1.isDirectory() ? 1 : 0;
				isDir2 = aFile2.isDirectory() ? 1 : 0;
				if (isDir1 != isDir2)
					return isDir2 - isDir1;
				String fn1, fn2;
				fn1 = aFile1.getName();
				fn2 = aFile2.getName();
				return fn1.compareToIgnoreCase(fn2);
			}
		});

		ArrayAdapter<String> directoryList = new FileRowAdapter(this,
				R.layout.file_explorer_row, R.id.rowtext);
		parentPath = parentWanted ? dDir.getParent() : null;

		for (File fileFound : listFilesFound) {
			filePaths.add(fileFound.getPath());
			directoryList.add(fileFound.getName());
		}

		FileExplorer.updateFolderState(dirPath);
		setListAdapter(directoryList);

		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The row position doubles as the index into filePaths because both were filled in one
		// loop.
		String itemPath = filePaths.get(position);
		File itemDir = new File(itemPath);
		if (itemDir.isDirectory()) {
			String divedToDirName = itemDir.getName();
			if (itemDir.canRead())
				loadDirectory(itemPath);
			else {
				new AlertDialog.Builder(this).setIcon(R.drawable.icon)
						.setTitle("Not allowed to open folder ["
								+ divedToDirName + "]")
						.setPositiveButton("OK", null).show();
			}
		} else {
			// Picking an existing file copies its name without extension into the field, so saving
			// then overwrites that file.
			fileNameField.setText(FileExplorer.stripExtension(itemDir.getName()));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.helpexit_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.action_exit:
			finish();
			return true;
		case R.id.action_help:
			Help.showTopic(this, 26);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onSaveButton(View view) {
		String newName = fileNameField.getText().toString();
		// Any saveMode other than 1 makes this button do nothing.
		if (saveMode == 1) {
			if (newName.length() == 0) {
				new AlertDialog.Builder(this).setTitle("No file name entered")
						.setPositiveButton("OK", null).show();
				return;
			}
			File f = new File(TuningState.folderPath, newName + ".tun");
			// An existing file is overwritten without asking; both branches then set the same
			// shared state before finishing.
			if (f.exists()) {
				FileExplorer.writeTuningFile(f);
				TuningState.tuningName = newName;
				TuningState.dialogBusy = 0;
				Main.tuningSavePending = true;
				setResult(RESULT_OK);
				finish();
			} else {
				boolean createdOK;
				try {
					// createNewFile returns false if the file appeared after the exists check; an
					// IOException is reported as an invalid name.
					createdOK = f.createNewFile();
				} catch (IOException e) {
					new AlertDialog.Builder(this)
							.setTitle("Invalid file name")
							.setPositiveButton("OK", null).show();
					return;
				}
				if (createdOK) {
					FileExplorer.writeTuningFile(f);
					TuningState.tuningName = newName;
					TuningState.dialogBusy = 0;
					Main.tuningSavePending = true;
					setResult(RESULT_OK);
					finish();
				} else {
					new AlertDialog.Builder(this)
							.setTitle("file already exists")
							.setPositiveButton("OK", null).show();
				}
			}
		}
	}

	public void onClickBack(View view) {
		// The length check stops climbing above the root: with a root of "/sdcard/tun" (11 chars)
		// and a parent of "/sdcard" (7 chars), the activity just finishes.
		if (parentPath != null && parentPath.length() >= FileExplorer.rootPath.length())
			try {
				File f = new File(parentPath);
				if (f.isDirectory() && f.canRead()) {
					loadDirectory(parentPath);
					return;
				}
			} catch (Throwable t) {
				// fall through and close the activity
			}
		finish();
	}

	/**
	 * called on click of "create New Folder" button.
	 * 
	 * @param view
	 *            the clicked button
	 */
	public void onNewButton(View view) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup parent = (ViewGroup) findViewById(R.id.layout_root);
		View layout = inflater.inflate(R.layout.new_folder_dialog, parent);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(layout);
		AlertDialog alert = dialog.create();
		newFolderField = (EditText) layout.findViewById(R.id.edTextNewFolder);

		alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String newFolder = FileExplorer
								.stripNewlines(newFolderField.getText()
										.toString());
						File newFolderCandidate = new File(TuningState.folderPath, newFolder);
						
						// The toast shows when the folder cannot be created, or when it was
						// created but reloading TuningState.folderPath then fails.
						if (FileExplorer.ensureDirectory(newFolderCandidate)? 
								!loadDirectory(TuningState.folderPath) : true) 
							Toast.makeText(SaveFile.this,
								"Unable to create named directory",
								Toast.LENGTH_LONG).show();
					}
				});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, "cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		alert.setTitle("Create new folder?");
		alert.show();
	}
	/** called to create the initial states */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_save_as);
		folderLabel = (TextView) findViewById(R.id.folder);
		fileNameField = (EditText) findViewById(R.id.filename);
		// In save mode the field starts with the current tuning name, so a plain Save keeps that
		// name.
		if (saveMode == 1) {
			setTitle("Save as..");
			if (TuningState.tuningName.length() > 0)
				fileNameField.setText(TuningState.tuningName);
		} 
		// If the stored folder cannot be listed, it is reset to the root, which is then shown.
		if (!loadDirectory(TuningState.folderPath)) {
			TuningState.folderPath = FileExplorer.rootPath;
			loadDirectory(TuningState.folderPath);
		} 
	}

	/**
	 * implements a list adapter that displays either
	 * a folder or a file.
	 * 
	 * @see ArrayAdapter
	 *
	 */
	public class FileRowAdapter extends ArrayAdapter<String> {
		public FileRowAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			if (convertView == null)
				row = getLayoutInflater().inflate(R.layout.file_explorer_row,
						parent, false);
			else
				row = convertView;
			TextView t = (TextView) row.findViewById(R.id.rowtext);
			String s = getItem(position);
			// Folders get a dark grey background and a folder icon; files get black, no icon, and
			// their extension stripped.
			int bkgroundColor = 0xff222222;
			int id_icon = android.R.color.transparent;
			// The row type is read from the outer filePaths list, which is valid only because
			// loadDirectory added paths and names in the same order.
			File itemDir = new File(filePaths.get(position));
			if (itemDir.isDirectory()) {
				id_icon = R.drawable.open120;
			} else {
				s = FileExplorer.stripExtension(s);
				bkgroundColor = 0xff000000;
			}
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			icon.setImageResource(id_icon);
			t.setText(s);
			t.setBackgroundColor(bkgroundColor);
			return row;
		}
	}
}
