/*
 * Sets up the phone side for the tests. mountExternal empties and mounts one external storage
 * folder, and copyData fills its vaja-data folder from the test data. activity and launch start
 * activities the way the manifest's intent filters resolve them, and launch also completes the
 * TextToSpeech initialisation. setDeviceId gives the telephony manager an id. shownAlerts reads
 * back the alert dialogs that are still on screen.
 */
package com.jalmevio.tts.vaja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The phone's part: its external storage, its device id, starting activities from the manifest's intents. */
final class Host {

	// one folder for every test: CheckVoiceData keeps the storage path it first sees
	static final Path EXTERNAL = Paths.get("target/external").toAbsolutePath();
	/**
	 * Test voice data that copyData copies into the external vaja-data folder.
	 */
	static final Path DATA = Paths.get("src/test/data/vaja-data").toAbsolutePath();

	static void mountExternal() throws IOException {
		if (Files.exists(EXTERNAL))
			try (Stream<Path> walk = Files.walk(EXTERNAL)) {
				// Reverse path order puts a folder's contents before the folder itself, so each
				// folder is empty by the time it is deleted.
				walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		Files.createDirectories(EXTERNAL);
		ShadowEnvironment.setExternalStorageDirectory(EXTERNAL);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The walk starts with DATA itself, which maps to EXTERNAL/vaja-data, and each folder comes
	 * before its files, so every target folder exists before anything is copied into it.
	 */
	static void copyData() throws IOException {
		try (Stream<Path> walk = Files.walk(DATA)) {
			for (Path from : (Iterable<Path>) walk::iterator) {
				Path to = EXTERNAL.resolve("vaja-data").resolve(DATA.relativize(from).toString());
				// Targets that already exist are skipped, so a second call does not fail on them.
				if (!Files.exists(to))
					Files.copy(from, to);
			}
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> activity(Intent intent) throws ClassNotFoundException {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return Robolectric.buildActivity((Class<T>) Class.forName(info.activityInfo.name), intent);
	}

	/**
	 * The tests call this after building an activity and before create, so onCreate already sees
	 * the id.
	 */
	static void setDeviceId(Context context, String imei) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	// the launcher's MAIN/LAUNCHER intent; Robolectric binds no engine, so the host then delivers
	// onInit as the system does once one binds
	static Activity launch() throws ClassNotFoundException {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup takes the activity through create, start and resume.
		Activity demo = activity(launcher).setup().get();
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return demo;
	}

	/** "[title] message" of each alert dialog that shows, oldest first. */
	static List<String> shownAlerts() {
		List<String> shown = new ArrayList<String>();
		// Dialogs that were dismissed are left out.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing())
				shown.add("[" + shadowOf(dialog).getTitle() + "] " + shadowOf((AlertDialog) dialog).getMessage());
		return shown;
	}
}
