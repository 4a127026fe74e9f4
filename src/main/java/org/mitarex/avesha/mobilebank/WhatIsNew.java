/*
 * Shows a bundled quick-start HTML page in a dialog once per app upgrade, by comparing the version
 * code saved in default preferences with the installed one.
 */
package org.mitarex.avesha.mobilebank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;

public class WhatIsNew {

	private static final String quickStartInfo = "file:///android_asset/html/quickstart.html";

	public static void checkVersionAndShowQuickStart(Activity a) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
		// Defaults to 0 on first run, so any positive installed version code shows the dialog.
		int saveVersonCode = pref.getInt("VersionCode", 0);
		int currVersion = 0;
		try {
			PackageInfo pInfo = Utils.getPackageInfo(a.getApplicationContext());
			currVersion = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (saveVersonCode < currVersion) {
			saveVersonCode = currVersion;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("VersionCode", saveVersonCode);
			// Saving before showing means the dialog appears once per upgrade, however it is
			// dismissed.
			editor.commit();
			showWhatIsNew(a);
		}
	}
	
	public static void showWhatIsNew(Context ctx) {
		WebView wb = new WebView(ctx);
		wb.loadUrl(quickStartInfo);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(wb);
		builder.setTitle(R.string.ab_getStart);
		// A null listener just closes the dialog.
		builder.setPositiveButton(ctx.getResources().getString(R.string.btnOk), null);
		AlertDialog ad = builder.create();
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}
	
}
