/*
 * Turns a position in the activity_000_classes array into a user-visible label: it asks the
 * package manager for that activity's manifest label and uses the application's label when it has
 * none.
 */
package com.valsavel.umamkhoir;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the labels of the activities listed in the activity_000_classes array.
 */
public final class ActivityNames {

	private ActivityNames() {
	}

	/**
	 * The manifest label of the activity at index in activity_000_classes (names relative to the
	 * package). The app's name when the index is out of range or the activity is not declared.
	 */
	public static String getActivityName(Context context, int index) {
		PackageManager packageManager = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classNames.length) {
			String packageName = context.getPackageName();
			// Array entries are relative, so the full class name is the package name, a dot, then
			// the entry; an entry "MainActivity" names packageName.MainActivity.
			ComponentName component = new ComponentName(packageName,
					packageName + "." + classNames[index]);
			try {
				return packageManager.getActivityInfo(component, 0)
						.loadLabel(packageManager).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// falls back to the app's name
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
