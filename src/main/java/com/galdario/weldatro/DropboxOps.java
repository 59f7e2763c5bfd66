package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

import weldatro.calibration.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Copy selected local Tunedfile tuning curves to/from Dropbox.
 *
 */
public class DropboxOps extends BaseActivity {

    /**
     * A new request config is built on every onResume. The link start reuses that instance.
     */
    DbxRequestConfig requestConfig;

    //True when uploading to Dropbox, false when downloading
    static boolean uploadMode;

    //Set when a Dropbox link has been started and its result is awaited
    private boolean linkRequested;

    //Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dropboxops);
        setTitle("Dropbox Operations");
        // The session is dropped on create, so onResume has to rebuild it from preferences or from
        // a pending link.
        DBXfer.dbSession = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.helponly_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //Click the help button to get on-line help
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_help) {
            Help.showTopic(this, 40);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Update the link button, the transfer buttons and their texts to match
     * whether a Dropbox session exists.
     */
    private void refreshLinkButtons() {
        ImageButton ibUnlink = (ImageButton) findViewById(R.id.unlink);
        ImageButton ibUpload = (ImageButton) findViewById(R.id.copy2dropbox);
        ImageButton ibDownload = (ImageButton) findViewById(R.id.copyFromdropbox);
        TextView tvUnlink = (TextView) findViewById(R.id.unlinktxt);
        TextView tvUpload = (TextView) findViewById(R.id.uploadtxt);
        TextView tvDownload = (TextView) findViewById(R.id.downloadtxt);
        int ibLinkID = R.drawable.link;
        String tvLinkTxt = "Link to Dropbox";
        String tvUploadTxt = "Uploading to Dropbox is disabled until you link to your Dropbox.";
        String tvDownloadTxt = "Downloading from Dropbox is disabled until you link to your Dropbox.";
        // These defaults describe the unlinked state: transfer buttons disabled and dimmed to 30%
        // opacity.
        float alpha = 0.3f;
        boolean enabled = false;
        if (DBXfer.dbSession != null) {
            ibLinkID = R.drawable.unlink;
            alpha = 1.0f;
            enabled = true;
            tvLinkTxt = "Unlinking from cloud storage lets you log into Dropbox under a different account.  You may need to enter your Dropbox ID and password when you do that.";
            tvUploadTxt= "Uploading to cloud storage causes the tuning files on your device to be copied to your Dropbox.";
            tvDownloadTxt = "Downloading from cloud storage causes tuning files stored in your Dropbox to be copied to your device so that you can load them and use them for tuning.";
        }//Link is okay
        ibUnlink.setImageResource(ibLinkID);
        ibUpload.setEnabled(enabled);
        ibDownload.setEnabled(enabled);
        ibUpload.setAlpha(alpha);
        ibDownload.setAlpha(alpha);
        tvUnlink.setText(tvLinkTxt);
        tvUpload.setText(tvUploadTxt);
        tvDownload.setText(tvDownloadTxt);
    }

    /**
     * Copy files from local (Tuner) to remote (Dropbox).
     *
     * @param v button that was clicked
     */
    public void onClickCopyToDropbox(View v) {
        // The direction is stored in a static field so DBXfer can read it; it must be set before
        // the activity starts.
        uploadMode = true;
        Intent intent = new Intent(this, DBXfer.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Copy files from remote (Dropbox) to local (Tuner).
     *
     * @param v Button clicked
     */
    public void onClickDownloadFromDropbox(View v) {
        uploadMode = false;
        Intent intent = new Intent(this, DBXfer.class);
        startActivityForResult(intent, 0);
    }


    /**
     * Link to Dropbox, or unlink from it so we can use another Dropbox.
     *
     * @param v Button clicked
     */
    public void onClickLinkUnlink(View v) {
        if (DBXfer.dbSession == null) {
            // Only read and write access to file contents is requested.
            String[] scopes = new String[]{"files.content.write", "files.content.read"};
            List<String> scopeList = new ArrayList<>(Arrays.asList(scopes));
            Auth.startOAuth2PKCE(getApplicationContext(), getString(R.string.APP_KEY), requestConfig, scopeList);
            // This flag makes the next onResume collect the result of this link attempt.
            linkRequested = true;
        } else {
            //Dropbox is linked.  Unlinking is being requested.
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage("Are you sure you want to unlink from your Dropbox account? "
                    + "This will require a Dropbox sign-in with your ID and password the next"
                    + " time you access Dropbox from this device."
            );
            alertDialog.setTitle("Unlinking!");
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel"
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(DropboxOps.this, "cancel", Toast.LENGTH_LONG).show();
                        }
                    }
            );
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes, unlink"
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DBXfer.clearDropboxCredentials();
                            // The buttons are redrawn at once instead of waiting for the next
                            // onResume.
                            refreshLinkButtons();
                        }
                    }
            );
            alertDialog.show();
        }//Unlink is being requested
    }//onClickLinkUnlink


    @Override
    public void onResume() {
        super.onResume();

        String userAgent = "WeldaTroPianoTuner/2.6";
        requestConfig = DbxRequestConfig.newBuilder(userAgent).withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();

        // Restore a Dropbox session if there is none yet
        if (DBXfer.dbSession == null) {
            String token = Main.prefs.getString("DBaccess-token", null);
            String savedCredential = Main.prefs.getString("DBcredential", null);
            DbxCredential dbCredential = null;
            if (token != null) {
                // A token builds the session directly. dbCredential stays null, so the step at the
                // end does nothing.
                DBXfer.dbSession = new DbxClientV2(requestConfig, token);
            } else if (savedCredential != null) {

                // Attempt to load it.
                try {
                    // Credential exists from previous link,
                    // so retrieve and parse it
                    dbCredential = DbxCredential.Reader.readFully(savedCredential);
                    if (null != dbCredential) {
                        //Rebuild the credential without an expiry time
                        long expires_at = -1;
                        // Rebuilt with -1 in the expiry slot; the other three fields are carried
                        // over unchanged.
                        dbCredential = new DbxCredential(dbCredential.getAccessToken(), expires_at, dbCredential.getRefreshToken(), dbCredential.getAppKey());
                    }
                } catch (Throwable t) {
                    // The saved credential is unusable; forget it
                    DBXfer.clearDropboxCredentials();
                }
            } else if (linkRequested) {
                // Cleared before reading, so a link result is collected at most once.
                linkRequested = false;
                dbCredential = Auth.getDbxCredential();
                if (null != dbCredential) {
                    // Save the credential for later reuse.
                    Main.prefs.edit().putString("DBcredential", dbCredential.toString()).apply();
                }
            }//Access token has been obtained recently
            // A credential from either branch becomes the session; null leaves the screen
            // unlinked.
            if (null != dbCredential)
                DBXfer.dbSession = new DbxClientV2(requestConfig, dbCredential);
        }//A mutually exclusive Dropbox session state
        // Runs on every resume, whether or not a session was restored.
        refreshLinkButtons();
    }
}//Class DropboxOps
