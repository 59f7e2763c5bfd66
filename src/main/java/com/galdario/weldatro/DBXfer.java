/*
 * Runs one upload or download between the app and Dropbox through a background task, letting the
 * user skip, abort, pause or cancel along the way. DropboxOps.uploadMode picks the direction,
 * onClickOK starts the task, and handleProgress and finishTransfer update the screen with status,
 * prompts and the final result. A task thread waiting for the user blocks in awaitResponse on a
 * semaphore that starts with no permits; dialog dismissal, next, unchecking pause and stopping
 * each hand over a permit through releasePermit, and the static flags tell the woken thread what
 * was chosen. The day count for the days option is kept in the default shared preferences.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Semaphore;

import weldatro.calibration.BaseActivity;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

public class DBXfer extends BaseActivity {

	/**
	 * Both are copied from the radio buttons when the transfer starts and decide the argument
	 * passed to the task.
	 */
	private boolean xferRecent;
	private boolean xferAll;
	private RadioButton xferRecentButton;
	private RadioButton xferAllButton;
	private RadioButton xferNdaysButton;
	private CheckBox pauseCheck;
	public Button otherButton;
	private Button cancelButton;
	/**
	 * A null session makes onResume close the screen and onClickCancel return result 9.
	 */
	public static DbxClientV2 dbSession;
	/**
	 * Starts with no permits, so acquire blocks until a release; onClickOK replaces it before each
	 * new task.
	 */
	private static Semaphore permits = new Semaphore(0);
	/**
	 * Guards the check-then-release in releasePermit and the clearing of permitPending in
	 * awaitResponse so the two do not interleave.
	 */
	static final Object permitLock = new Object();
	public static boolean permitPending;
	/**
	 * True from onCreate and after stopTransfer, false while a task runs; a waiting thread that
	 * wakes with idle set returns 2.
	 */
	public static boolean idle;
	public static boolean skipRequested;
	public static boolean abortRequested;
	public static boolean pauseForInfo;
	public static boolean resumeRequested;
	public static boolean dismissed;
	/**
	 * Clicks on the days option since the last onResume; the entry dialog opens only from the
	 * second click.
	 */
	private int ndaysClicks;
	/**
	 * Default of 5 days, replaced by loadNdays when a value has been saved.
	 */
	public static int ndaysToXfer = 5;
	private AsyncTask task;
	private ImageView busyImage;
	private Animation busyAnimation;
	private View animatedView;
	TextView progressText;

	private static void loadNdays() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext);
		// Keeps the current value when no key has been stored.
		ndaysToXfer = prefs.getInt("ndaysToXfer", ndaysToXfer);
	}

	private static void saveNdays() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext);
		SharedPreferences.Editor e=prefs.edit();
		e.putInt("ndaysToXfer", ndaysToXfer);
		e.apply();
	}

	/**
	 * The download task takes xferAll as its only argument.
	 */
	private void startDownload() {
		AsyncTask<Boolean, String, String> downloadTask = new DropboxDownloadTask(this);
		task = downloadTask;
		idle = false;	
		downloadTask.execute(xferAll);
		showBusy(busyImage);
	}

	/**
	 * The upload argument is -2 for all, -1 for recent, otherwise the day count, e.g. the days
	 * option with ndaysToXfer 30 passes 30.
	 */
	private void startUpload() {
		AsyncTask<Integer, String, String> uploadTask = new UploadTask(DBXfer.this);
		task = uploadTask;
		idle = false;
		int x = ndaysToXfer;
		if (xferAll) {
			x = -2;
		}
		if (xferRecent) x = -1;
		uploadTask.execute(x);
		showBusy(busyImage);
	}

	/**
	 * List all entries under the given path by making as many requests as necessary.
	 */
	public static List<Metadata> listEntries(String path) throws DbxException {
		DbxUserFilesRequests files = dbSession.files();
		ListFolderResult folders = files.listFolder(path);
		List<Metadata> entries = null;

		// Keep asking for more entries until there no longer is a cursor.
		while (true) {
			List<Metadata> results =  folders.getEntries();
			// The first page's list is reused and later pages are appended to it, so the result
			// holds entries from every page in order.
			if (entries == null)
				entries = results;
			else
				entries.addAll(results);

			if (!folders.getHasMore())
				break;

			folders = files.listFolderContinue(folders.getCursor());
		}
		return entries;
	}

	/**
	 * Keeping the screen on through progressText lasts until hideBusy clears it.
	 */
	private void showBusy(View view) {
		view.startAnimation(busyAnimation);
		animatedView = view;
		view.setVisibility(View.VISIBLE);
		progressText.setKeepScreenOn(true);
	}

	/**
	 * Removes both stored keys and drops the session, so the next onResume closes this screen.
	 */
	public static void clearDropboxCredentials() {
		Main.prefs.edit().putString("DBaccess-token",null).apply();
		Main.prefs.edit().putString("DBcredential",null).apply();
		dbSession = null;
	}


	/**
	 * Resets the flags first so the waiting thread sees only this prompt's answer. A titled prompt
	 * offers Skip and Stop; without a title it is a single OK under "Failed". Any button or a back
	 * press dismisses the dialog, and the dismiss listener then releases one permit, so the
	 * waiting task wakes once per prompt.
	 */
	private void showPrompt (String message, String title) {
		skipRequested = false;
		dismissed = false;
		abortRequested = false;

		AlertDialog dialog = (new AlertDialog.Builder(this)).create();		
		dialog.setMessage(message);
		if (title != null) {
			dialog.setTitle(title);    	       	
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"Skip",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					skipRequested = true;
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Stop (abort)",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					abortRequested = true;
				}
			});  
		}
		else {
			dialog.setTitle("Failed");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed = true;
				releasePermit();
			}
		});
		dialog.show(); 
	}

	/**
	 * Releases only when no permit is already available and a wait is pending, so several UI
	 * actions in a row, such as a dismiss followed by a stop, add at most one permit.
	 */
	private void releasePermit() {
		synchronized (permitLock) {
			if (permits.availablePermits() < 1) {
				if (permitPending) {
					permits.release();
				}
			}

		}
	}

	/**
	 * Leaves the views alone when no animation is running, so it can be called more than once.
	 */
	private void hideBusy() {
		if (animatedView != null) {
			animatedView.clearAnimation();
			animatedView.setVisibility(View.INVISIBLE);
			animatedView =  null;
		}
		progressText.setKeepScreenOn(false);
	}


	private void updateNdaysText() {
		String msg = String.format("Transfer files less than %1d days old.", ndaysToXfer);
		xferNdaysButton.setText(msg);
	}

	/**
	 * Blocks the calling task thread until a permit is released.
	 * Returns 0 to continue, 1 if interrupted, 2 if stopped or aborted.
	 */
	public static int awaitResponse (boolean ignore)  {
		try {
			permits.acquire();
			synchronized (permitLock) {
				// Cleared under the lock so releasePermit does not hand out a second permit for
				// the same wait.
				permitPending = false;
			}
			// A stop outranks the user's answer: once idle is set the task gets 2 whatever
			// abortRequested holds.
			if (idle) return 2;
			return  (abortRequested) ?
				2 :  0;
		} catch (InterruptedException e) {
			permitPending = false;
			return 1;
		}	
	}

	/**
	 * Returns true only when a transfer was running, which onPause uses to show the interrupted
	 * message; the release wakes a waiting task so it can see idle and end.
	 */
	public boolean stopTransfer() {
		hideBusy();
		if (!idle) {
			idle = true;
			releasePermit();
			return true;
		}
		return false;
	}

	/**
	 * Next and pause are hidden because nothing is left to resume.
	 */
	public void finishTransfer(String message) {
		if (message != null) progressText.setText(message);
		showCancelLabel("Done");
		otherButton.setVisibility(View.INVISIBLE);
		pauseCheck.setVisibility(View.INVISIBLE);
		stopTransfer();
	}

	public void handleProgress(String... msg) {
		// A single string only replaces the status text; arrays of any other length are ignored.
		if (msg.length==1) {
			progressText.setText(msg[0]);
		}
		// For messages with two strings, if the first is "info" then the
		// second is an info string.  Otherwise the first is a string to
		// display in the prompt and the second is the prompt title.
		else if (msg.length==2) {
			if (msg[0].contentEquals("info")) {
				resumeRequested = false;
				abortRequested = false;
				showInfo(msg[1]);
			} else {
				showPrompt(msg[0],msg[1]);
			}
		}
	}

	/**
	 * While a transfer runs, Cancel stops it and keeps the screen open; when idle it closes the
	 * screen, returning 9 if there is no session.
	 */
	public void onClickCancel(View v) {
		if (!idle) {
			progressText.setText("Cancelled");
			stopTransfer();
		} else {
			if (dbSession == null) setResult(9);
			finish();	
		}
	}

	public void onClickNdays (View v) {

		// The first click after onResume only selects the option; later clicks open the entry
		// dialog.
		if (++ndaysClicks > 1) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.new_n_days,
					(ViewGroup) findViewById(R.id.layout_root));
			AlertDialog.Builder builder = new AlertDialog.Builder(DBXfer.this);
			builder.setView(layout);
			final AlertDialog dialog = builder.create();
    		final EditText dayInput = (EditText) layout.findViewById(R.id.edTextNewN);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String entry = dayInput.getText().toString();
					int x=0;
					boolean invalid = false;
					try {
						x = Integer.parseInt(entry);
					} catch (NumberFormatException e) {
						invalid = true;
					}
					// Only whole numbers from 1 to 9999 are kept, e.g. "0" or "abc" shows the
					// error and leaves the old count.
					if (invalid || x<=0 || x>9999) {
						AlertDialog bogo = (new AlertDialog.Builder(DBXfer.this)).create();
						bogo.setTitle("Error");
						bogo.setMessage("Invalid entry.  Number of days must be between 1 and 9999.");
						bogo.setButton(DialogInterface.BUTTON_POSITIVE,"OK",(Message) null);
						bogo.show();
					} else {
						ndaysToXfer = x;
						updateNdaysText();
						saveNdays();
					}
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"cancel",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.setTitle("Transfer files from the last how many days?");
			dialog.show();
			dayInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}		 
	}

	/**
	 * With no task yet, this starts one; after that the same button acts as next, resuming a task
	 * paused on an info message.
	 */
	public void onClickOK(View v) {
		if (task == null) {
			// Only one permit may be acquired or released.
			permits = new Semaphore(0);
			progressText.setVisibility(View.VISIBLE);
			xferAll = xferAllButton.isChecked();
			xferRecent = xferRecentButton.isChecked();
			// Hides the options not chosen so the screen shows only what is being transferred.
			if (!xferRecent) xferRecentButton.setVisibility(View.GONE);
			if (!xferAll) xferAllButton.setVisibility(View.GONE);
			if (xferRecent || xferAll) xferNdaysButton.setVisibility(View.GONE);
			if (DropboxOps.uploadMode)  startUpload(); else startDownload();
		}
		else {
			resumeRequested = true;
			releasePermit();
		}
		otherButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Unchecking also releases a task waiting on an info message, the same as pressing next.
	 */
	public void onClickPauseForInfo(View v) {
		pauseForInfo = pauseCheck.isChecked();
		if (!pauseForInfo) {
			resumeRequested = true;
			releasePermit();
			if  (task != null) {
				otherButton.setVisibility(View.INVISIBLE);
			}
		}		
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idle = true;
		setContentView(R.layout.dropbox_xfer_dialog);
		setTitle("Dropbox Xfer");
		progressText = (TextView) findViewById(R.id.progress);
		xferRecentButton = (RadioButton) findViewById(R.id.xferRecent);
		xferAllButton = (RadioButton) findViewById(R.id.xferAll);
		xferNdaysButton = (RadioButton) findViewById(R.id.xferNdays);
		pauseCheck = (CheckBox) findViewById(R.id.pause);
		otherButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		busyImage = (ImageView) findViewById(R.id.busy_image);
		busyAnimation =  AnimationUtils.loadAnimation(this,R.anim.busy_indicator);
		busyImage.setVisibility(View.INVISIBLE);
		progressText.setVisibility(View.INVISIBLE);	
		TextView heading = (TextView) findViewById(R.id.heading);
		heading.setText(DropboxOps.uploadMode ? "Upload to Dropbox" : "Download from Dropbox");
		if (!DropboxOps.uploadMode) {
			xferNdaysButton.setVisibility(View.GONE);
		}
		loadNdays();
	}

	@Override
	public void onPause() {
		// Leaving the screen stops any running transfer.
		if (stopTransfer()) {
			progressText.setText("Operation interrupted");
		}
		super.onPause();
	}

	@Override

	public void onResume() {
		super.onResume();
		ndaysClicks = 0;
		// A null transformation shows the labels exactly as set instead of in capitals.
		otherButton.setTransformationMethod(null);
		cancelButton.setTransformationMethod(null);
		// We need dbSession...
		if (dbSession == null)  {
			finish();
		} else {
			updateNdaysText();
		}
	}

	public void showCancelLabel(String s) {
		cancelButton.setText(s);
		hideBusy();
	}

	/**
	 * Shows the next button; pressing it goes to onClickOK, which sets resumeRequested and
	 * releases the waiting task.
	 */
	public void showInfo(String message) {
		abortRequested = false;
		resumeRequested = false;
		progressText.setText(message);
		otherButton.setText("next");
		otherButton.setVisibility(View.VISIBLE);
	}
}
