/*
 * Starts the app as a launcher would. It resolves the launcher activity from the manifest through
 * the package manager, loads that class by name, binds services and sets the activity up. It then
 * lays out the list and prints the action bar title, each row's title and the current-track text.
 * It asserts that no track is current at first start.
 */
package com.valsavel.umamkhoir;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The host's part, as the README's start command runs it: finds the launcher activity in the
 * manifest, starts it, takes it to resumed and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Host.bindServices();
		Activity activity = Robolectric.buildActivity(type, main).setup().get();
		Host.waitFor(() -> true);

		RecyclerView list = activity.findViewById(R.id.recycler);
		// Without measure and layout the list has no child rows to print.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		System.out.println("Screen: " + ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("  track " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText());
		}
		TextView trackTitle = activity.findViewById(R.id.track_title);
		System.out.println("Now: " + trackTitle.getText());
		assertEquals(activity.getString(R.string.no_track), trackTitle.getText().toString());
	}
}
