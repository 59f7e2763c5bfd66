package com.galdario.weldatro;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;


/**
 * Handles the process of copying (downloading) files from the user's Dropbox to the local
 * memory so they can be accessed by the Explorer.
 * This is executed in an AsyncTask; the folder tree is walked by a recursive method.
 */
class DropboxDownloadTask extends AsyncTask<Boolean, String, String> {
    private final DbxUserFilesRequests client;           // Dropbox client
    private boolean force;                // to force download to overwrite, regardless of date modifed
    private boolean authFailed;           // to catch auth failure error, so it can pop up a message
    private int downloaded, skipped;      // for reporting
    private final WeakReference<DBXfer> xferRef; // weak reference so the activity is not kept alive by the task

    /**
     * Keeps a weak reference to the calling activity and takes the Dropbox client from DBXfer.
     */
    public DropboxDownloadTask(DBXfer context) {
        xferRef = new WeakReference<>(context);
        client = DBXfer.dbSession.files();
    }

    /**
     * Checks if the passed exception was an Authentication error from Dropbox, and if so, it records
     * this fact in the instance of DropboxDownloadTask.
     */
    private boolean checkAuthError(Exception e) {
        // Once set, authFailed stays true for the rest of the run, so later calls return true
        // whatever exception is passed.
        if (e instanceof InvalidAccessTokenException) authFailed = true;
        return authFailed;
    }

    /**
     * Downloads a directory of files from Dropbox.  This is a recursive call, as it starts off with
     * the root (specified by a zero-length String) and then descends into subdirectories.
     * <p>
     * <p>All errors are reported to DBXfer via reportError().
     *
     * @return 0 on success, 1 on failure, 2 when cancelled
     * @throws InterruptedException Needed for Thread sleep which allows onProgressUpdate
     */
    private int downloadDir(String name) throws InterruptedException {
        List<Metadata> entries;
        try {  // Get list of entries in the directory specified by folder
            entries = DBXfer.listEntries(name);
        } catch (Exception e) {
            // An auth failure is not reported here; doInBackground reports it once after the walk
            // has ended.
            if (checkAuthError(e)) return 1;
            reportError("Check your internet connection. " + e.getLocalizedMessage(), null);
            return 1;
        }
        int fileCount = 0;
        int numentries = entries.size();
        if (DBXfer.pauseForInfo) {  // report folder entries
            if (name.length() > 0) {
                // Any nonzero answer from the info dialog ends this level and is passed up
                // unchanged.
                int infoResult = reportInfo(String.format("%1d items in %s", numentries, name));
                if (infoResult != 0) return infoResult;
            } else {
                int infoResult = reportInfo(String.format("%1d items in %s", numentries, "root"));
                if (infoResult != 0) return infoResult;
            }
        }
        // Iterate through the items & dirs in the folder we found.
        for (int i = 0; i < entries.size(); i++) {
            Metadata entry = entries.get(i);
            String filename = entry.getName();
            // At the root, name is empty, so names start with a slash: "" + "/" + "x" gives "/x",
            // and its child "y" gives "/x/y".
            String fullname = name + "/" + filename;

            if (entry instanceof FolderMetadata) { // It is a directory, so we must descend ....
                // First, make a directory on our side to store the files from Dropbox in
                File zdir = new File(FileExplorer.rootPath, fullname);
                if (!FileExplorer.ensureDirectory(zdir)) {
                    reportError("Error making directory named " + fullname, null);
                    return 1;
                }
                publishProgress("Dir=" + fullname);
                // The short pause lets the UI thread handle the progress update before the work
                // continues.
                Thread.sleep(80);
                // Now, after making the directory on our end, recurse into this new
                // directory at the dropbox side and read down further.
                int retval = downloadDir(fullname);
                if (retval != 0)
                    return retval; // If it returns something other than zero, that's a failure code.
                if (DBXfer.pauseForInfo) {  // report folder entries
                    if (name.length() > 0) {
                        int infoResult = reportInfo(String.format("back to %1d items in %s", numentries, name));
                        if (infoResult != 0) return infoResult;
                    } else {
                        int infoResult = reportInfo(String.format("back to %1d items in %s", numentries, "root"));
                        if (infoResult != 0) return infoResult;
                    }
                }

            } else if (entry instanceof FileMetadata) { // It's a file  ... download to our zfile
                File zfile = new File(FileExplorer.rootPath, fullname);
                boolean neededType = FileExplorer.isTunFile(filename)
                        || FileExplorer.isTxtFile(filename) || FileExplorer.isTemFile(filename);
                // Only tuning, recording and settings files are counted or downloaded; other files
                // are listed but left alone.
                if (neededType) fileCount++;
                FileMetadata fd = (FileMetadata) entry;
                // Milliseconds by which the Dropbox copy is newer than the local one; lastModified
                // is 0 when the local file does not exist.
                long diff = fd.getClientModified().getTime() - zfile.lastModified();
                // An existing local file is replaced only when the Dropbox time is at least 65000
                // ms (65 s) later, unless force is set.
                boolean bNeedDownload = neededType && (force || !zfile.exists() || diff >= 65000);
                if (DBXfer.pauseForInfo) {
                    // 1.1574074E-8 turns milliseconds into days: a diff of 86,400,000 ms shows as
                    // 1.00 days.
                    int infoResult = reportInfo(String.format("%1d%s: ", fileCount, (bNeedDownload && neededType) ? "(DL)" : "")
                            + filename + (zfile.exists() ? ((diff > 0L) ?
                            String.format(": Newer by %3.2f days", diff * 1.1574074E-8F) :
                            ((diff < 0L) ? String.format(": Older by %3.2f days", -diff * 1.1574074E-8F) : ": -same-")) : ": *NEW*"));
                    if (infoResult != 0) return infoResult;
                }
                if (bNeedDownload) {
                    publishProgress(fullname);
                    Thread.sleep(80);
                    OutputStream outputStream = null;
                    // Download the file from Dropbox
                    String errorMsg = null;
                    try {
                        if (!FileExplorer.ensureFile(zfile)) {
                            errorMsg = "Error creating file named " + fullname;
                        } else {
                            outputStream = new FileOutputStream(zfile);
                            // Download the file.
                            client.download(fd.getPathDisplay(), fd.getRev()).download(outputStream);
                            // Stamping the local file with the Dropbox time makes diff about 0 on
                            // the next run, so the file is not fetched again.
                            zfile.setLastModified(fd.getClientModified().getTime());
                        }
                    } catch (FileNotFoundException e) {
                        errorMsg = "Error making file named " + fullname;
                    } catch (DownloadErrorException e) {
                        errorMsg = "Error downloading " + filename;
                    } catch (DbxException e) {
                        // On an auth failure the walk stops at once with failure, without asking
                        // the user about this file.
                        if (!checkAuthError(e)) errorMsg = "Dropbox error reading " + filename;
                        else return 1;
                    } catch (Exception e) {
                        errorMsg = "error " + e.getLocalizedMessage();
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Exception e) {
                                // A close failure is reported only if nothing went wrong earlier,
                                // so the first error is the one shown.
                                if (errorMsg == null) errorMsg = "Error writing to file " + fullname;
                            }
                        }
                    }
                    if (errorMsg != null) {
                        // A file opened for the download is cut short or empty: it is removed, so
                        // its recent time does not pass it as current on the next sync.
                        if (outputStream != null) zfile.delete();
                        // Both flags are cleared before the report, so an answer left over from an
                        // earlier dialog is not read as this one's.
                        DBXfer.dismissed=false;
                        DBXfer.skipRequested = false; // initialize as to not skip
                        int retval = reportError(errorMsg, filename);  // report_error callback
                        if (retval != 0) return retval;
                        // Unless the user asked to skip, the job ends as cancelled; with a skip
                        // the file is counted and the walk goes on.
                        if (!DBXfer.skipRequested) return 2;
                        skipped++;
                    } else
                        downloaded++;
                }          // end of bDownload - requested a file download
            } // end else it is a file to be downloaded
            // Cancellation is checked once per entry, after that entry has been handled.
            if (DBXfer.idle)
                return 2;  // user asked to cancel.

        } // end folder for loop
        return 0; // successful completion
    } // end downloadDir

    /**
     * Sends an error report back to DBXfer as a progress update
     */
    private int reportError(String errorMsg, String filename) {
        // Set before publishing, so the flag is already true by the time the UI sees the report.
        DBXfer.permitPending = true; // an error report has been sent and is awaiting a response
        publishProgress(errorMsg, filename);
        return DBXfer.awaitResponse(false);
    }

    /**
     * Sends information to DBXfer and halts processing so user can examine it.
     */
    private int reportInfo(String message) {
        // All three flags are reset before publishing, so the wait sees only the answer to this
        // message.
        DBXfer.resumeRequested = false;
        DBXfer.dismissed = false;
        DBXfer.permitPending = true;
        publishProgress("info", message);
        return DBXfer.awaitResponse(true);
    }

    //---------------------
    // AsyncTask overrides (doInBackground, onPostExecute, onProgressUpdate and onPreExecute)
    //---------------------

    /**
     * Downloads all the files from Dropbox.  If the argument is true, it forces all files to be downloaded
     * overwriting existing files regardless of their dates.
     * <p> This runs in a separate thread than the Main UI Handler, so when you need to do anything to the UI, you need to do it via publishProgress().
     */
    @Override
    protected String doInBackground(Boolean... args) {
        int retval;
        // The caller must pass at least one argument; args[0] selects forced overwrite.
        force = args[0]; // true = replace existing file with file from Dropbox
        try {
            retval = downloadDir(""); // blank means go to the root
            // Checked after the walk, so the token is cleared and the message shown once, however
            // deep the failure happened.
            if (authFailed) {  // case where Dropbox Access Token is now invalid
                DBXfer.clearDropboxCredentials();
                reportError("Dropbox Access Token is invalid.  It is necessary to link to Dropbox again before downloading.", null);
                retval = 1; // treat it as a failure.
            }
            if (retval == 1) return "failed";          // error termination
            if (retval == 2) return "cancelled";       // cancelled job

        } catch (Exception e) {
            // Any exception, including an interrupted sleep, ends the job as failed.
            return "failed";
        }
        if (skipped > 0)
            return String.format("%1d files downloaded, %1d skipped", downloaded, skipped);
        else return String.format("Done. %1d files downloaded", downloaded);
    }

    /**
     * Called when the Dropbox download job is done (or aborted) and passes the result text back to DBXfer.
     */
    @Override
    protected void onPostExecute(String value) {
        DBXfer context = xferRef.get();
        // If the activity is gone or closing, the result is dropped instead of touching its views.
        if (context == null || context.isFinishing()) return;
        context.finishTransfer(value);
    }

    /**
     * Called when there is cause to send an update back to DBXfer from the job in progress.
     *
     * @param values a filename or "Dir=" folder name while downloading,
     *               errorMsg, filename for an error, or "info", message.
     */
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
        context.progressText.setText("downloading...");
        downloaded = skipped = 0; // initiate download private counts
        authFailed = false; // initialize lack of auth failure (we hope)
    }
} // end DropboxDownloadTask
