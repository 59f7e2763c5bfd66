package com.dropbox.core.android;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Dropbox SDK's Auth. d() is the sign-in: it grants the local stand-in account to
 * the app at once, keeps the new credential and opens AuthActivity, which closes at once so that the
 * calling screen resumes; a() then hands back that credential (null before any sign-in).
 */
public class a_2 {
	private static j.a_2 credential;

	public static void d(Context context, String appKey, f.m_2 config, List<String> scopes) {
		credential = new j.a_2(UUID.randomUUID().toString(), System.currentTimeMillis() + 14400000L,
				UUID.randomUUID().toString(), appKey);
		context.startActivity(new Intent(context, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static j.a_2 a() {
		return credential;
	}
}
