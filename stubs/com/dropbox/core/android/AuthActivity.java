package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Dropbox SDK's sign-in screen: closes at once, so the screen that started the sign-in resumes. */
public class AuthActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
