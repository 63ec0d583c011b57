/*
 * Tests setting an app sound as the device ringtone, notification or alarm. It drives this both
 * from the launcher screen's long-press menu and by sending SetRingtoneService its intent
 * directly. An in-memory ContentProvider under the "media" authority keeps whatever is inserted,
 * so tests can inspect the row that the system default points at. Storage permission is granted
 * through the shadow application, and write-settings access is switched through the app-ops mode.
 * Each test checks some of these results: the RINGTONE_SET or ERROR broadcast, the default's row,
 * the copied file in the public sound folder, and the toast shown.
 */
package com.Renrario.Gun.Rifle.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/** The device's MediaStore: Robolectric has none. Keeps the rows and answers their MIME type. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Keyed by the id that insert appends to the URI; each value is a copy made at insert
		 * time.
		 */
		final Map<Long, ContentValues> rows = new HashMap<>();
		/**
		 * Pre-incremented before use, so the first row gets id 1.
		 */
		long lastId;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.put(++lastId, new ContentValues(values));
			return ContentUris.withAppendedId(uri, lastId);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int before = rows.size();
			// Matches only the first argument against the DATA column and ignores the selection
			// text, so callers must pass the file path as args[0].
			rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
			return before - rows.size();
		}

		@Override
		public String getType(Uri uri) {
			// Looks the row up by the id at the end of the URI and returns null for ids that were
			// never inserted or have been deleted.
			ContentValues row = rows.get(ContentUris.parseId(uri));
			return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	private MediaProvider media;
	private TestHost host;

	@Before
	public void setUp() {
		host = new TestHost();
		// Storage starts mounted and writable in every test; one test switches it to read-only
		// after the screen opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under "media", the authority of MediaStore's URIs, so the app's external
		// audio URIs resolve to this provider.
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the action name is kept, in arrival order.
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** What the system's "modify system settings" screen switches for the app. */
	private void allowWriteSettings(boolean allowed) {
		// Denial uses MODE_ERRORED, while permission uses MODE_ALLOWED.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The screen as launched; playback plays no part here, so its services stay unbound. */
	private Audio531045 launch(String... granted) {
		// Called with no arguments, this grants nothing, which leaves the app to ask for storage
		// itself.
		shadowOf(app).grantPermissions(granted);
		return PlaylistTest.launch(host).get();
	}

	/**
	 * What the user picks in the long-press menu of a row (group 1 ringtone, 2 notification,
	 * 3 alarm); then the services the app started run, SetRingtoneService among them.
	 */
	private void choose(Audio531045 activity, int group, int track) {
		// The menu item's id carries the track index. For example, choose(activity, 3, 1) picks
		// the second track, "Rapid Fire", as the alarm.
		activity.onContextItemSelected(new RoboMenu(activity).add(group, track, 0, "x"));
		host.pump();
	}

	/** The row that the system default of this type points at. */
	private ContentValues defaultRow(int type) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		// The default must be an external audio content URI with an id; the row is then looked up
		// by that id and is null if no such row was kept.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
		return media.rows.get(ContentUris.parseId(uri));
	}

	private static byte[] asset(String name) throws IOException {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			// available() is taken as the whole asset size, and the assert requires one read to
			// fill the buffer, so a short read fails instead of truncating.
			byte[] buffer = new byte[in.available()];
			assertEquals(buffer.length, in.read(buffer));
			return buffer;
		}
	}

	@Test
	public void ringtoneChosenWithPermissionsBecomesTheDefaultAndIsOnStorage() throws IOException {
		Audio531045 activity = launch(STORAGE);
		// Group 1 and track 0 set the first track, "Single Shot" (asset tone_a.wav), as the
		// ringtone.
		choose(activity, 1, 0);

		assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0));
		ContentValues row = defaultRow(RingtoneManager.TYPE_RINGTONE);
		assertEquals("Single Shot", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// The asset must be copied under its own name into the public Ringtones folder, and the
		// row's DATA column must point at that copy.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_a.wav");
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertArrayEquals(asset("tone_a.wav"), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void alarmAsksToWriteSettingsThenForStorageThenSetsTheSound() {
		// Write-settings access is denied and no storage is granted, so the first thing the test
		// expects is a dialog.
		allowWriteSettings(false);
		Audio531045 activity = launch();
		choose(activity, 3, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper tasks queued by the button click so the settings screen is started
		// before the next check.
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		// Access is granted before the result arrives, because the activity is expected to check
		// it again on return.
		allowWriteSettings(true);
		activity.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
		// Only once settings access is granted does the app ask for storage.
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, asked.requestedPermissions);
		shadowOf(app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Runs the started services so that SetRingtoneService writes the alarm.
		host.pump();

		ContentValues row = defaultRow(RingtoneManager.TYPE_ALARM);
		assertEquals("Rapid Fire", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		// The second track's file, tone_b.wav, is copied into the public Alarms folder.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_b.wav").isFile());
	}

	@Test
	public void localFileSetTwiceAsNotificationKeepsOneRow() throws IOException {
		// A local file with the bytes of tone_c.wav, stored in the app's files folder.
		File file = new File(app.getFilesDir(), "shot.wav");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(asset("tone_c.wav"));
		}
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(file.getPath(), "Shot", "", AudioItem.Source.LOCAL))
				.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		// The same intent is delivered twice, and the provider must still hold only one row
		// afterwards.
		host.deliver(intent);
		host.deliver(intent);

		assertEquals(1, media.rows.size());
		ContentValues row = defaultRow(RingtoneManager.TYPE_NOTIFICATION);
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "shot.wav");
		// The copy in the Notifications folder must match the local source byte for byte.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void noWritableStorageShowsItsMessageAndSetsNothing() {
		Audio531045 activity = launch(STORAGE);
		// Storage turns read-only after launch, so the app's storage check fails at the moment the
		// notification sound is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		choose(activity, 2, 0);

		// The message is formatted with the name of the sound type, and no broadcast is sent.
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void ringtoneOnADeviceWithoutAPhoneShowsItsMessageAndSetsNothing() {
		Audio531045 activity = launch(STORAGE);
		// With no phone type, choosing a ringtone shows the wifi message and sets nothing.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(activity, 1, 0);

		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void assetMissingFromThePlaylistFolderBroadcastsError() {
		// The item is an asset but the folder is "other", so the service fails to find the file
		// there and broadcasts ERROR.
		host.deliver(new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("tone_a.wav", "Single Shot", "", AudioItem.Source.ASSET))
				.putExtra(SetRingtoneService.AUDIO_FOLDER, "other")
				.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));

		assertEquals(SetRingtoneService.ERROR, broadcasts.get(0));
		assertTrue(media.rows.isEmpty());
		// The alarm default stays unset and no row is inserted.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
