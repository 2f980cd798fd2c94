/*
 * Tests the app's screens other than the engine itself under Robolectric, each on freshly mounted
 * external storage. They open the demo, help, sample text, settings, engine start and expire
 * screens through their classes or manifest intents. Then they press buttons and menu items and
 * check the dialogs, the started intents, the finishing state and the written setting file. Looper
 * idling runs the work that clicks post before the results are read.
 */
package com.jalmevio.tts.vaja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mount() throws Exception {
		Host.mountExternal();
	}

	@Test
	public void demoSendsToTtsSettingsWhenAnotherEngineIsDefault() throws Exception {
		// Registers another package as a TTS service with the default category and makes it the
		// phone's default engine.
		ComponentName other = new ComponentName("org.other.tts", "org.other.tts.Engine");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
		IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForService(other, filter);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, "org.other.tts");

		Activity demo = Host.launch();

		// the loading dialog and the setup dialog: no licence check, no database prompt
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please set Default TTS engine", shadowOf(dialog).getTitle());
		// OK on the setup dialog opens the TTS settings and closes the demo once the looper has
		// run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(demo).getNextStartedActivity().getAction());
		assertTrue(demo.isFinishing());
	}

	@Test
	public void demoMenuOpensHelpAboutAndRegistration() {
		VajaDemo demo = Robolectric.buildActivity(VajaDemo.class).setup().get();
		Menu menu = new RoboMenu(demo);
		demo.onCreateOptionsMenu(menu);
		assertEquals("Help", menu.findItem(R.id.vaja_help).getTitle());

		shadowOf(demo).clickMenuItem(R.id.vaja_help);
		assertEquals(VajaHelpFirstSetup.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());

		shadowOf(demo).clickMenuItem(R.id.vaja_about);
		// The about dialog shows the about_me text in its text view.
		assertEquals(VajaDemo.about_me, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());

		shadowOf(demo).clickMenuItem(R.id.vaja_regis);
		AlertDialog register = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) register.findViewById(R.id.editText_regis_code)).setText("CODE-42");
		register.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RegisterVoiceData.class.getName(), shadowOf(demo).getNextStartedActivity().getComponent().getClassName());
		assertEquals("CODE-42", RegisterVoiceData.REGIS_CODE);
	}

	@Test
	public void helpFlipsPagesAndGoesToSettings() {
		VajaHelpFirstSetup help = Robolectric.buildActivity(VajaHelpFirstSetup.class).setup().get();
		ViewFlipper pages = help.findViewById(R.id.viewFlipper1);

		// Next moves the flipper from page 0 to page 1, and back returns it to 0.
		help.findViewById(R.id.button_next).performClick();
		assertEquals(1, pages.getDisplayedChild());
		help.findViewById(R.id.button_back).performClick();
		assertEquals(0, pages.getDisplayedChild());

		help.findViewById(R.id.bt_gotosettings).performClick();
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(help).getNextStartedActivity().getAction());
		assertTrue(help.isFinishing());
	}

	@Test
	public void sampleTextIsReturned() throws Exception {
		// The sample text request carries the language as an extra and is answered through the
		// result intent.
		Intent intent = new Intent("android.speech.tts.engine.GET_SAMPLE_TEXT").putExtra("language", "tha");
		Activity sample = Host.activity(intent).setup().get();
		assertTrue(shadowOf(sample).getResultIntent().getStringExtra("sampleText").contains("Hello I am Nok"));
	}

	@Test
	public void engineSettingsListNokAndWriteTheSettingFile() throws Exception {
		// The vaja-data folder has to exist before the settings screen writes its file into it.
		new File(Host.EXTERNAL.toFile(), "vaja-data").mkdirs();
		ActivityController<EngineSettings> settings = Robolectric.buildActivity(EngineSettings.class).setup();
		assertArrayEquals(new CharSequence[] { "Nok" }, ((ListPreference) settings.get().findPreference("tts_voice")).getEntries());

		// Pausing and stopping the screen writes setting.vaja as two tab-separated values.
		settings.pause().stop();
		assertEquals("0\t100", Files.readString(Host.EXTERNAL.resolve("vaja-data/setting.vaja")));
	}

	@Test
	public void ttsSettingsShowEnginePreferences() {
		PreferenceActivity screen = Robolectric.buildActivity(TtsSettingsActivity.class).setup().get();
		assertEquals("Voice", screen.findPreference("tts_voice").getTitle());
	}

	@Test
	public void engineStartActivityFinishes() throws Exception {
		// The engine start activity finishes straight away.
		Activity start = Host.activity(new Intent("android.intent.action.START_TTS_ENGINE")).setup().get();
		assertTrue(start.isFinishing());
	}

	@Test
	public void expireScreenShowsRegisterButton() {
		// The expire screen's buy button reads Register.
		VajaExpire expire = Robolectric.buildActivity(VajaExpire.class).setup().get();
		assertEquals("Register", ((TextView) expire.findViewById(R.id.buy)).getText().toString());
	}
}
