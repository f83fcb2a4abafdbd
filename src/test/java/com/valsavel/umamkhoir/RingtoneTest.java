/*
 * Drives the screen's context-menu groups 1 to 3 under Robolectric and checks two outcomes: each
 * group sets the track as the system default sound, or it stops at a permission prompt or a
 * refusal toast. canWrite sets the WRITE_SETTINGS app-op through the AppOpsManager shadow. Each
 * test sets that together with the storage grant before TrackInfoTest.launch builds the screen,
 * then fires a group through TrackInfoTest.menu. The @Before hook marks external storage mounted
 * for every test, and only unmountedStorageRefused overrides it. Results are read only after
 * Host.waitFor has seen the condition each check needs.
 */
package com.valsavel.umamkhoir;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Context-menu groups 1-3: set as ringtone, notification or alarm sound, with the permission steps. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets the app-op for this app's own uid and package; false maps to MODE_ERRORED, so the right
	 * reads as refused rather than left at its default.
	 */
	private void canWrite(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Before
	public void mounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void grantedMenuEntriesSetEachDefault() throws Exception {
		canWrite(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With no type, launch writes no saved list, so the screen's own default tracks load; the
		// cursor check below expects the chosen one to be titled Morning.
		Audio519517 a = TrackInfoTest.launch(null, null).get();
		// Both arrays are indexed by g - 1: group 1 is ringtone with IS_RINGTONE, 2 is
		// notification with IS_NOTIFICATION, 3 is alarm with IS_ALARM.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		for (int g = 1; g <= 3; g++) {
			int type = types[g - 1];
			// Asserting null first proves that this group's menu call set the default, not an
			// earlier pass of the loop.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
			TrackInfoTest.menu(a, g);
			// Waits on the stored setting rather than on the menu call, so the check holds whether
			// the work finishes inside the call or later.
			Host.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
			// The default URI names a media-store row. Querying it checks the title, that the IS_*
			// flag for this type is 1, and that a non-empty file exists at the DATA path.
			Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
					new String[] {MediaStore.MediaColumns.TITLE, flags[g - 1], MediaStore.MediaColumns.DATA}, null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals("Morning", c.getString(0));
			assertEquals(1, c.getInt(1));
			assertTrue(new File(c.getString(2)).length() > 0);
			c.close();
		}
	}

	@Test
	public void settingsRightAskedThenStorageStep() throws Exception {
		// Without the write-settings right, group 2 first shows a dialog whose message is the
		// write_settings_permission_request string.
		canWrite(false);
		Audio519517 a = TrackInfoTest.launch(null, null).get();
		TrackInfoTest.menu(a, 2);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.write_settings_permission_request),
				((TextView) d.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity sa = shadowOf(a);
		ShadowActivity.IntentForResult screen = sa.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		assertEquals(50, screen.requestCode);
		// The right is granted before the result comes back, as if the user allowed it in the
		// settings screen; the screen then goes on to ask for storage with request code 2.
		canWrite(true);
		sa.receiveResult(screen.intent, Activity.RESULT_OK, null);
		assertEquals(2, sa.getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, sa.getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void settingsCancelDropsRequest() throws Exception {
		// Storage is granted here, so the only pending step is the write-settings one that the
		// negative button drops.
		canWrite(false);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio519517 a = TrackInfoTest.launch(null, null).get();
		TrackInfoTest.menu(a, 3);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		canWrite(true);
		// A late result for code 50 starts no service, which shows the cancelled request was
		// discarded rather than resumed.
		a.onActivityResult(50, Activity.RESULT_OK, null);
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Grants both rights first, so any refusal comes only from the track type or the device state.
	 * It asserts that no service started and returns the latest toast for the caller to compare.
	 */
	private String refused(int group, String type) throws Exception {
		canWrite(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio519517 a = TrackInfoTest.launch(type, "http://127.0.0.1:9/a.mp3").get();
		TrackInfoTest.menu(a, group);
		assertNull(shadowOf(app).getNextStartedService());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void liveStreamRefused() throws Exception {
		assertEquals("A live stream cannot be set as alarm sound", refused(3, "live"));
	}

	@Test
	public void ringtoneWithoutTelephonyRefused() throws Exception {
		// Group 1 needs a phone; PHONE_TYPE_NONE makes it refuse even for a plain URL track.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("This device has no phone: unable to set a ringtone", refused(1, "url"));
	}

	@Test
	public void unmountedStorageRefused() throws Exception {
		// Overrides the mounted state set by the @Before hook.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("No external storage: unable to set the notification sound", refused(2, "url"));
	}
}
