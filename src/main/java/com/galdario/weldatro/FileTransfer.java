/*
 * Copies files with tuning, temperament and text extensions between the app's data directory and
 * external memory, in the direction chosen by ExtMem.transferMode, while showing a running count.
 * The activity starts a fresh CopyTask on every resume and cancels it on every pause. The task
 * fills in the source and destination paths in the background and walks the source tree
 * recursively. It then reports through progress and result callbacks that reach the activity only
 * through a weak reference. The task's transferActive flag is shared with the Cancel button, so
 * the one button either stops the copy or closes the screen.
 */
package com.galdario.weldatro;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import weldatro.calibration.BaseActivity;

public class FileTransfer extends BaseActivity {
    private TextView statusView;
    private Button cancelButton;
    /**
     * Replaced on every resume and cancelled on every pause, so each return to the foreground
     * starts the whole copy again from the top.
     */
    private CopyTask copyTask;

    private class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // While the task runs, Cancel stops it and onCancelled relabels the button; after
            // onPostExecute or onCancelled has cleared the flag, the same button closes the
            // screen.
            if (copyTask.transferActive)
                copyTask.cancel(true);
            else
                finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_xfer);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        statusView = (TextView) findViewById(R.id.status);
        statusView.setText("transferring");
        cancelButton.setOnClickListener(new CancelClickListener());
        // Mode 0 means copy to external memory; onResume uses the same test to choose the
        // direction passed to the task.
        setTitle(ExtMem.transferMode == 0
                ? "Copying files to external memory"
                : "Loading files from external memory");
    }

    @Override
    public void onPause() {
        // copyFiles checks isCancelled before each entry and after each subdirectory, so a
        // cancelled task stops at the next file boundary.
        copyTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        copyTask = new CopyTask(this);
        boolean toExternal = ExtMem.transferMode == 0;
        copyTask.execute(toExternal);
    }

    // Copies tuning, temperament and text files between the app's data
    // directory and external memory, in the direction given to execute().
    protected static class CopyTask extends AsyncTask<Boolean, String, String> {
        private String sourceDir;
        private String destDir;
        private boolean toExternal;
        private boolean hadError;
        /**
         * Per task: set true in onPreExecute, false in onPostExecute or onCancelled; decides what
         * Cancel does.
         */
        private boolean transferActive;
        /**
         * Counts only files actually written, at every depth of the recursion; onProgressUpdate
         * shows it and runTransfer uses it to tell "nothing found" from success.
         */
        int copiedCount=0;
        private FileFilter fileFilter;
        /**
         * Weak, so a running task does not keep a closed activity alive; every UI callback returns
         * early when the activity is gone or finishing.
         */
        private final WeakReference<FileTransfer> activityRef;
        private final byte[] buffer;

        public CopyTask(FileTransfer fileTransfer) {
            activityRef = new WeakReference<>(fileTransfer);
            // One buffer is reused for every file, so each file is copied at most 3200 bytes per
            // read.
            buffer = new byte[3200];
        }

        // Copies the matching files under the given directory, recursing into
        // subdirectories. Returns an empty string on success.

        String copyFiles(File file) {
            if (file == null) {
                return "Nothing found to transfer";
            }
            try {
                publishProgress("u");
                // If listFiles returns null, for example for an unreadable directory, files.length
                // throws and the outer catch returns the folder-structure message.
                File[] files = file.listFiles(fileFilter);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return "Cancelled";
                    }
                    File source = files[i];
                    // Strips the source root and its separator to get the relative path: with
                    // sourceDir "/d/root" and source "/d/root/sub/a.tun" this gives "sub/a.tun",
                    // and the destination becomes destDir/sub/a.tun.
                    String fileName = source.getAbsolutePath()
                            .substring(sourceDir.length() + 1);
                    File dest = new File(destDir, fileName);

                    if (source.isDirectory()) {
                        // The destination directory must exist before the recursion writes files
                        // into it.
                        if (!FileExplorer.ensureDirectory(dest)) {
                            return "Unable to create directory " + dest.getName();
                        }
                        // A failure in the subdirectory stops the transfer with its message.
                        String message = copyFiles(source);
                        if (message.length() > 0)
                            return message;
                        if (this.isCancelled())
                            return "Cancelled";
                    }
                    else {
                        BufferedInputStream in = null;
                        BufferedOutputStream out = null;
                        try {
                            // When ensureFile fails, the file is skipped silently: no error is
                            // returned and copiedCount is not raised.
                            if (FileExplorer.ensureFile(dest)) {
                                in = new BufferedInputStream(new FileInputStream(source));
                                out = new BufferedOutputStream(new FileOutputStream(dest));
                                int count;

                                do {
                                    // read returns -1 at end of stream, which ends the loop; a
                                    // count of 0 writes nothing and reads again.
                                    count = in.read(buffer, 0, buffer.length);
                                    if (count > 0)
                                        out.write(buffer, 0, count);
                                } while (count >= 0);
                                out.flush();
                                // Counted only after the flush succeeds, then published so the
                                // status line shows the new total.
                                copiedCount++;
                                publishProgress("u");
                            }
                        } catch (Exception e) {
                            // A file that fails to copy is removed, and the transfer stops with
                            // the error.
                            if (out != null)
                                dest.delete();
                            return "Error copying " + fileName;
                        } finally {
                            try {
                                if (in != null)
                                    in.close();
                                if (out != null)
                                    out.close();
                            } catch (IOException e) {
                            }
                        }

                    }
                }
            }
            catch (Exception e)
            {
                // Any failure outside a single file's copy, such as a null listing, ends the
                // transfer with this message.
                return "Error. Use \"Copy to External\" first to create proper folder structure.";
            }
            return "";
        }

        // Called on the GUI thread before the background work starts
        @Override
        protected void onPreExecute() {
            // Directories are accepted so the recursion can reach files in subfolders; other files
            // are accepted only by extension.
            fileFilter = new FileFilter() {
                public boolean accept(File pathName) {
                    String name = pathName.getName();
                    return pathName.isDirectory()
                        || FileExplorer.isTunFile(name)
                        || FileExplorer.isTemFile(name)
                        || FileExplorer.isTxtFile(name);
                }
            };
            super.onPreExecute();
            // Set before doInBackground starts, so Cancel stops the task rather than closing the
            // screen from the first moment.
            transferActive = true;
        }

        @Override
        protected String doInBackground(Boolean... params) {
            if (params[0]) {
                sourceDir = FileExplorer.rootPath;
                // From API 19 the external side is basePath itself; below that it is a "weldatro"
                // subfolder. Both directions use the same rule.
                destDir = Build.VERSION.SDK_INT >= 19
                    ? ExtMem.externalPath
                    : ExtMem.externalPath + "/weldatro";
                toExternal = true;
            }
            else {
                sourceDir = Build.VERSION.SDK_INT >= 19
                    ? ExtMem.externalPath
                    : ExtMem.externalPath + "/weldatro";
                destDir = FileExplorer.rootPath;
                toExternal = false;
            }
            return runTransfer();
        }

        // Called by the GUI system to update the progress indicator

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            final FileTransfer activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;
            // Each publishProgress call passes one value, which is what this check expects;
            // updates that arrive after cancelling or finishing are dropped.
            if (values.length == 1 && !isCancelled() && transferActive)
                activity.statusView.setText(String.format("%1d files copied", copiedCount));
        }

        // Runs on the background thread; returns the status message to show

        protected String runTransfer() {
            String message;
            // The destination is prepared first, so a failure here returns before anything is
            // read.
            File dstdir = new File(destDir);
            if (!FileExplorer.ensureDirectory(dstdir))
                return "Unable to create destination directory for weldatro";
            dstdir = new File(sourceDir);
            // The same helper is applied to the source; if it fails, nothing is copied and this
            // message is returned.
            if (!FileExplorer.ensureDirectory(dstdir))
                return "Source directory does not exist yet.";
            message = copyFiles(new File(sourceDir));
            // Starts as an error and is cleared only when the copy returned no message and copied
            // at least one file; a cancel or error message, or zero files, keeps the Back label.
            hadError = true;
            if (message.length() == 0) {
                if (copiedCount == 0)
                    message = "No files were found to copy!";
                else {
                    message = "Transfer Complete";
                    hadError=false;
                }
            }
            return message;
        }
        @Override
        protected void onPostExecute(String result) {
            final FileTransfer activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;
            activity.statusView.setText(result);
            if (hadError) {
                activity.statusView.setTextColor(0xFFFF6060);
                activity.cancelButton.setText("Back");
            }
            else {
                activity.statusView.setTextColor(0xFF69FF80);
                activity.cancelButton.setText("Done");
            }
            // Cleared last, so a later tap on Done or Back closes the screen instead of
            // cancelling.
            transferActive = false;
            fileFilter=null;
        }

        // Called on the GUI system if the task is cancelled

        @Override
        protected void onCancelled() {
            // A cancelled AsyncTask calls this instead of onPostExecute, so the flag must be
            // cleared here too.
            super.onCancelled();
            transferActive = false;
            final FileTransfer activity = activityRef.get();
            if (activity == null || activity.isFinishing())
                return;
            activity.statusView.setText("Cancelled!");
            activity.statusView.setTextColor(0xFFFF0000);
            activity.cancelButton.setText("Back");
        }
    }
}
