/*
 * Intent helpers: a fixed set of activity launch flags, a check whether any activity can take an
 * intent, and a builder for a send intent with a recipient, subject, text and one attached stream.
 */
package com.dalrovia.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Provides helper methods to work with intents.
 */
public final class IntentUtil
{
	private IntentUtil() { }

	public static final IntentUtil INSTANCE = new IntentUtil();

	public final int getActivityFlags()
	{
		// Bits of FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK
		return 872448000;
	}

	public final boolean canHandleIntent(Context context, Intent intent)
	{
		PackageManager pacMan = context.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
		// startActivity would pick; an empty list means starting the intent would throw
		// ActivityNotFoundException.
		List<ResolveInfo> activities = pacMan.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return activities.size() > 0;
	}

	public final Intent createEmailIntent(String subject, String message, String recipient, Uri uri, String mimeType)
	{
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType(mimeType);
		// EXTRA_EMAIL expects a string array, so the single recipient is wrapped in one.
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipient });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		return intent;
	}
}
