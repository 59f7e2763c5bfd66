package com.galdario.weldatro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page of a help topic on the support site. Viewing any help page stops Main's
 * "Help is available" reminders.
 */
public class Help {
	static final String helpSite = "https://www.tuner-support.example/help/";

	public static void showTopic(Context context, int topic) {
		Main.helpShown = true;
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(helpSite + topic)));
	}
}
