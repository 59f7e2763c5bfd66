/*
 * Walks the app's root folder on a background thread and copies matching files and subfolders to
 * Dropbox, choosing which files to send from the day code passed to execute. uploadDir lists one
 * Dropbox folder, then handles each local entry in turn. A folder missing on Dropbox is created
 * and then descended into. A file is compared by timestamp and uploaded with overwrite. Messages
 * reach the screen through publishProgress, and reportError and reportInfo block the worker in
 * DBXfer.awaitResponse until the user answers; a nonzero answer unwinds the whole recursion. An
 * invalid token only sets authFailed, which doInBackground checks after the walk to clear the
 * credentials and show one error.
 */
package com.galdario.weldatro;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;


/**
 * Copies (uploads) the tuning, temperament and text files under FileExplorer.rootPath, with their
 * folders, to the user's Dropbox. The argument selects the files: -2 all, -1 those absent on Dropbox
 * or at least 65 s newer than the Dropbox copy, N those changed in the last N days.
 * Progress, info and error reports go to DBXfer as in DropboxDownloadTask.
 */
class UploadTask extends AsyncTask<Integer, String, String> {
	/**
	 * Taken from DBXfer.dbSession when the task is built, so a session must already exist at
	 * construction.
	 */
	private final DbxUserFilesRequests client;
	/**
	 * Set from the first execute argument: -2, -1, or a count of days, as the class comment
	 * describes.
	 */
	private int days;
	private boolean authFailed;
	private int uploaded, skipped;
	/**
	 * Weak, so a pending task does not keep a closed DBXfer alive; each UI callback drops its work
	 * when the reference is gone or finishing.
	 */
	private final WeakReference<DBXfer> xferRef;
	/**
	 * Directories always pass, so the walk reaches nested files; other files pass only when one of
	 * FileExplorer's three name checks accepts them.
	 */
	private final FileFilter filter = new FileFilter() {
		public boolean accept(File file) {
			String name = file.getName();
			return file.isDirectory() || FileExplorer.isTunFile(name) || FileExplorer.isTemFile(name)
					|| FileExplorer.isTxtFile(name);
		}
	};

	public UploadTask(DBXfer context) {
		xferRef = new WeakReference<>(context);
		client = DBXfer.dbSession.files();
	}

	/**
	 * Also returns true once an earlier call has set the flag, so callers return 1 without an
	 * error dialog of their own; doInBackground reports the bad token once.
	 */
	private boolean checkAuthError(Exception e) {
		if (e instanceof InvalidAccessTokenException) authFailed = true;
		return authFailed;
	}

	/**
	 * Linear scan by exact, case-sensitive name; null means nothing of that name on Dropbox, which
	 * the instanceof tests below treat as missing.
	 */
	private static Metadata findEntry(List<Metadata> entries, String name) {
		for (Metadata entry : entries)
			if (entry.getName().equals(name)) return entry;
		return null;
	}

	/**
	 * Uploads the local folder dir to the Dropbox folder name ("" = root), descending into subfolders.
	 * @return 0 on success, 1 on failure, 2 when cancelled
	 */
	private int uploadDir(File dir, String name) throws InterruptedException {
		List<Metadata> entries;
		try {
			// Listed once per folder before the loop, so every comparison below uses Dropbox's
			// state from before this pass.
			entries = DBXfer.listEntries(name);
		} catch (Exception e) {
			// No dialog for a bad token here; doInBackground shows it after the walk.
			if (checkAuthError(e)) return 1;
			reportError("Check your internet connection. " + e.getLocalizedMessage(), null);
			return 1;
		}
		File[] files = dir.listFiles(filter);
		if (files == null) {
			reportError("Error reading directory " + (name.length() > 0 ? name : "root"), null);
			return 1;
		}
		if (DBXfer.pauseForInfo) {
			int infoResult = reportInfo(String.format("%1d items in %s", files.length, name.length() > 0 ? name : "root"));
			if (infoResult != 0) return infoResult;
		}
		// Cutoff for the N-day mode, e.g. days = 3 gives now minus 259,200,000 ms; the -1 and -2
		// modes never read it.
		long since = System.currentTimeMillis() - days * 86400000L;
		int fileCount = 0;
		for (File file : files) {
			String filename = file.getName();
			// At the root, name is "", so top-level paths come out as "/file", the absolute form
			// Dropbox paths take.
			String fullname = name + "/" + filename;
			Metadata entry = findEntry(entries, filename);
			if (file.isDirectory()) {
				// The folder is created when the Dropbox entry is absent or is not a folder.
				if (!(entry instanceof FolderMetadata)) {
					try {
						client.createFolderV2(fullname);
					} catch (DbxException e) {
						if (checkAuthError(e)) return 1;
						reportError("Error making Dropbox folder named " + fullname, null);
						return 1;
					}
				}
				publishProgress("Dir=" + fullname);
				// Gives the UI thread a moment to show the progress line before the next request.
				Thread.sleep(80);
				// Any nonzero result (1 failed, 2 cancelled) returns at once, and this folder's
				// remaining entries are not visited.
				int retval = uploadDir(file, fullname);
				if (retval != 0) return retval;
				if (DBXfer.pauseForInfo) {
					int infoResult = reportInfo(String.format("back to %1d items in %s", files.length, name.length() > 0 ? name : "root"));
					if (infoResult != 0) return infoResult;
				}
			} else {
				fileCount++;
				// Milliseconds by which the local file is newer than the Dropbox copy.
				long diff = entry instanceof FileMetadata ? file.lastModified() - ((FileMetadata) entry).getClientModified().getTime() : 0;
				// Example for -1: local 70 s newer gives diff 70000 ≥ 65000, so the file is
				// uploaded; 60 s newer skips it. A file with no Dropbox entry always goes up. In
				// N-day mode only the local time is compared with since.
				boolean needUpload = days == -2 || (days == -1 ? !(entry instanceof FileMetadata) || diff >= 65000
						: file.lastModified() >= since);
				if (DBXfer.pauseForInfo) {
					// diff × 1.1574074E-8 is diff / 86,400,000, milliseconds to days, so a diff of
					// 43,200,000 shows "Newer by 0.50 days".
					int infoResult = reportInfo(String.format("%1d%s: ", fileCount, needUpload ? "(UL)" : "")
							+ filename + ((entry instanceof FileMetadata) ? ((diff > 0L) ?
							String.format(": Newer by %3.2f days", diff * 1.1574074E-8F) :
							((diff < 0L) ? String.format(": Older by %3.2f days", -diff * 1.1574074E-8F) : ": -same-")) : ": *NEW*"));
					if (infoResult != 0) return infoResult;
				}
				if (needUpload) {
					publishProgress(fullname);
					Thread.sleep(80);
					InputStream inputStream = null;
					String errorMsg = null;
					try {
						inputStream = new FileInputStream(file);
						// The local time goes along, so the next download finds the two copies the same.
						client.uploadBuilder(fullname).withMode(WriteMode.OVERWRITE).withClientModified(new Date(file.lastModified())).uploadAndFinish(inputStream);
					} catch (FileNotFoundException e) {
						errorMsg = "Error reading file named " + fullname;
					} catch (DbxException e) {
						// An invalid token returns 1 at once. Any other Dropbox error becomes a
						// skippable error below.
						if (!checkAuthError(e)) errorMsg = "Dropbox error writing " + filename;
						else return 1;
					} catch (Exception e) {
						errorMsg = "error " + e.getLocalizedMessage();
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (Exception e) {
							}
						}
					}
					// The flags are cleared first so the answer reflects only this dialog. A
					// nonzero answer aborts. A zero answer with Skip counts the file as skipped
					// and goes on. A zero answer without Skip cancels with 2.
					if (errorMsg != null) {
						DBXfer.dismissed = false;
						DBXfer.skipRequested = false;
						int retval = reportError(errorMsg, filename);
						if (retval != 0) return retval;
						if (!DBXfer.skipRequested) return 2;
						skipped++;
					} else
						uploaded++;
				}
			}
			// Checked after every entry, so a cancel from the screen stops the walk at the next
			// entry boundary.
			if (DBXfer.idle)
				return 2;
		}
		return 0;
	}

	/**
	 * Sends the message and the file name (null when no file is involved), then blocks the worker
	 * until awaitResponse(false) returns the user's answer.
	 */
	private int reportError(String errorMsg, String filename) {
		DBXfer.permitPending = true;
		publishProgress(errorMsg, filename);
		return DBXfer.awaitResponse(false);
	}

	/**
	 * resumeRequested and dismissed are cleared before publishing, so awaitResponse(true) waits
	 * for a fresh reply. "info" goes first among the published values.
	 */
	private int reportInfo(String message) {
		DBXfer.resumeRequested = false;
		DBXfer.dismissed = false;
		DBXfer.permitPending = true;
		publishProgress("info", message);
		return DBXfer.awaitResponse(true);
	}

	@Override
	protected String doInBackground(Integer... args) {
		int retval;
		days = args[0];
		try {
			retval = uploadDir(new File(FileExplorer.rootPath), "");
			// Checked after the walk, whatever it returned, so the credentials are cleared and the
			// token message shown once, even when the walk already ended with 1.
			if (authFailed) {
				DBXfer.clearDropboxCredentials();
				reportError("Dropbox Access Token is invalid.  It is necessary to link to Dropbox again before uploading.", null);
				retval = 1;
			}
			if (retval == 1) return "failed";
			if (retval == 2) return "cancelled";
		} catch (Exception e) {
			return "failed";
		}
		if (skipped > 0)
			return String.format("%1d files uploaded, %1d skipped", uploaded, skipped);
		else return String.format("Done. %1d files uploaded", uploaded);
	}

	@Override
	protected void onPostExecute(String value) {
		DBXfer context = xferRef.get();
		// With no live activity the summary is dropped.
		if (context == null || context.isFinishing()) return;
		context.finishTransfer(value);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		DBXfer context = xferRef.get();
		if (context == null || context.isFinishing()) return;
		context.handleProgress(values);
	}

	@Override
	protected void onPreExecute() {
		DBXfer context = xferRef.get();
		if (context == null || context.isFinishing()) return;
		context.progressText.setText("uploading...");
		// Counters are reset on the UI thread before doInBackground runs.
		uploaded = skipped = 0;
		authFailed = false;
	}
}
