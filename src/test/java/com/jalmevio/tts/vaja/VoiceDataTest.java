/*
 * Tests the voice data check, install and registration activities against a local VoiceDataServer
 * under Robolectric. Each test mounts fresh storage, starts the server, runs AsyncTasks at once on
 * the calling thread and clears CheckVoiceData.vaja_lock. Activities are built from manifest
 * intents. The device id and server URL are set before create, and the main looper is idled so the
 * posted results run. Outcomes are read from the result intents, the files under external storage
 * and public.dat, the server's last form, the dialogs and the language update broadcasts.
 */
package com.jalmevio.tts.vaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VoiceDataTest {

	private static final String IMEI = "356938035643809";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started fresh before each test and stopped after it.
	 */
	private VoiceDataServer server;

	@Before
	public void start() throws Exception {
		Host.mountExternal();
		// Serves the test data folder as a zip and the lpf.pdf file next to it.
		server = new VoiceDataServer(Host.DATA, Host.DATA.resolveSibling("lpf.pdf"));
		// Runs each AsyncTask on the calling thread, so it has finished by the time the next line
		// runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A static field, so it is cleared here to give each test the same start.
		CheckVoiceData.vaja_lock = false;
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * The id is set between building and create, so the check sees it in onCreate.
	 */
	private Activity check(String imei) throws Exception {
		ActivityController<Activity> check = Host.activity(new Intent("android.speech.tts.engine.CHECK_TTS_DATA"));
		Host.setDeviceId(check.get(), imei);
		return check.create().get();
	}

	/**
	 * True once any DownloadVoiceData.BROADCAST_LANGUAGES_UPDATED broadcast has been sent.
	 */
	private boolean languagesUpdated() {
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (DownloadVoiceData.BROADCAST_LANGUAGES_UPDATED.equals(sent.getAction()))
				return true;
		return false;
	}

	@Test
	public void checkWithoutDataReportsMissingDataAndKeepsThePaddedId() throws Exception {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234abcd");
		// With no device id, the ANDROID_ID is padded with zeros to 15 characters: "1234abcd"
		// becomes "00000001234abcd".
		Activity check = check(null);

		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, shadowOf(check).getResultCode());
		Intent result = shadowOf(check).getResultIntent();
		// Without data, tha-THA is listed as unavailable and nothing is listed as available.
		assertEquals(Arrays.asList("tha-THA"), result.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES));
		assertTrue(result.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES).isEmpty());
		assertFalse(CheckVoiceData.vaja_lock);
		assertEquals("00000001234abcd", Files.readString(new File(check.getFilesDir(), "public.dat").toPath()));
	}

	@Test
	public void checkWithDataReadsTheVoiceAndIsRefusedByTheLicence() throws Exception {
		Host.copyData();
		Activity check = check(IMEI);

		assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, shadowOf(check).getResultCode());
		// With the data copied, the result names the external vaja-data folder as the data root.
		assertEquals(Host.EXTERNAL + "/vaja-data/", shadowOf(check).getResultIntent().getStringExtra("dataRoot"));
		assertTrue(CheckVoiceData.vaja_lock);
		Voice nok = VajaSetting.SettingGetVoiceList().get(0);
		assertEquals("Nok female 25", nok.name + " " + nok.gender + " " + nok.age);
		assertEquals(IMEI, Files.readString(new File(check.getFilesDir(), "public.dat").toPath()));
	}

	/**
	 * online false removes the active network. fileURL is pointed at the server before create, and
	 * the looper is idled so the posted results run.
	 */
	private DownloadVoiceData install(boolean online) throws Exception {
		ActivityController<DownloadVoiceData> install = Host.activity(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"));
		Host.setDeviceId(install.get(), IMEI);
		if (!online)
			shadowOf((ConnectivityManager) install.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		install.get().fileURL = server.url("/tts_android/x.check.php");
		install.create();
		shadowOf(Looper.getMainLooper()).idle();
		return install.get();
	}

	@Test
	public void installUnpacksTheDataForADeviceLetIn() throws Exception {
		server.allowDevice(IMEI);
		// the unpacking is done off the main thread, before the task posts its result
		boolean[] unpackedInTheBackground = new boolean[1];
		// Records whether the data is already unpacked right after the background part returns.
		ShadowPausedAsyncTask.overrideExecutor(task -> { task.run(); unpackedInTheBackground[0] = CheckVoiceData.hasVoiceData(); });
		DownloadVoiceData install = install(true);
		assertTrue(unpackedInTheBackground[0]);

		assertEquals(IMEI, server.lastPost.get("device"));
		// The install post carries an account field as well as the device id.
		assertEquals("fallback.user@mail.example", server.lastPost.get("account"));
		assertTrue(CheckVoiceData.hasVoiceData());
		// The pdf from the server is saved under voice/thai-nok.
		assertTrue(new File(Host.EXTERNAL.toFile(), "vaja-data/voice/thai-nok/lpf.pdf").exists());
		assertTrue(languagesUpdated());
		assertTrue(install.isFinishing());
	}

	@Test
	public void installOnATrialThatExpiredInstallsNothing() throws Exception {
		// A device that was never allowed gets EXP, so nothing is unpacked and nothing is
		// broadcast.
		install(true);
		assertFalse(new File(Host.EXTERNAL.toFile(), "vaja-data/dict").exists());
		assertFalse(languagesUpdated());
	}

	@Test
	public void aServerThatCannotBeReachedIsNoSuccess() throws Exception {
		// With the server stopped, install still finishes, and registration shows the connection
		// error.
		server.stop();
		assertTrue(install(true).isFinishing());
		assertFalse(languagesUpdated());

		RegisterVoiceData register = register();
		assertEquals("Error: Can not connect to the server.", answerAndClose());
		assertTrue(register.isFinishing());
		assertFalse(languagesUpdated());
	}

	@Test
	public void installWithoutNetworkOpensWirelessSettings() throws Exception {
		// With no network, install opens the wireless settings and finishes.
		DownloadVoiceData install = install(false);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(install).getNextStartedActivity().getAction());
		assertTrue(install.isFinishing());
	}

	@Test
	public void installWhenLockedShowsTheExpireScreenThatRegistersTheCode() throws Exception {
		// With the lock set, install shows the expire screen instead of contacting the server,
		// which lastPost being null confirms.
		CheckVoiceData.vaja_lock = true;
		DownloadVoiceData install = install(true);
		((EditText) install.findViewById(R.id.editText_regis_code_expire)).setText("CODE-7");
		install.findViewById(R.id.buy).performClick();

		assertEquals(RegisterVoiceData.class.getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());
		assertEquals("CODE-7", RegisterVoiceData.REGIS_CODE);
		assertNull(server.lastPost);
	}

	/**
	 * REGIS_CODE is static and has to be set before the activity is created.
	 */
	private RegisterVoiceData register() {
		RegisterVoiceData.REGIS_CODE = "CODE-42";
		ActivityController<RegisterVoiceData> register = Robolectric.buildActivity(RegisterVoiceData.class);
		Host.setDeviceId(register.get(), IMEI);
		register.get().fileURL = server.url("/android/limited.check.php");
		register.create();
		shadowOf(Looper.getMainLooper()).idle();
		return register.get();
	}

	/**
	 * Reads the latest alert's message, presses OK and runs what that posts.
	 */
	private String answerAndClose() {
		AlertDialog answer = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(answer).getMessage().toString();
		answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void registrationPostsTheCodeAndShowsTheRefusal() {
		RegisterVoiceData register = register();
		assertEquals("CODE-42", server.lastPost.get("code"));
		assertEquals(IMEI, server.lastPost.get("device"));
		// The server answers NotFound when a device id is posted, and the screen shows this
		// message.
		assertEquals("Error: Not Found your register code.", answerAndClose());
		assertTrue(register.isFinishing());
		assertFalse(languagesUpdated());
	}

	@Test
	public void registrationSuccessBehindTheRefusalUnpacksAndSignalsTheNewData() throws Exception {
		RegisterVoiceData register = register();
		answerAndClose();
		// Clearing Error_flag_ID and placing the zip at vaja-data/vaja-data.zip takes the success
		// branch of onPostExecute, which is called directly here.
		register.Error_flag_ID = 0;
		try (InputStream zip = new URL(server.url("/data.zip")).openStream()) {
			Files.copy(zip, Host.EXTERNAL.resolve("vaja-data/vaja-data.zip"));
		}
		register.new DownloadRegisFileAsync().onPostExecute(null);

		assertTrue(CheckVoiceData.hasVoiceData());
		// After unpacking, the success dialog is shown and the update broadcast is sent.
		assertEquals("Registation already.", answerAndClose());
		assertTrue(languagesUpdated());
	}

	@Test
	public void languagesUpdatedStartsTheCheckAgain() {
		// A languages-updated broadcast starts CheckVoiceData again.
		app.sendBroadcast(new Intent(DownloadVoiceData.BROADCAST_LANGUAGES_UPDATED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CheckVoiceData.class.getName(), started.getComponent().getClassName());
	}
}
