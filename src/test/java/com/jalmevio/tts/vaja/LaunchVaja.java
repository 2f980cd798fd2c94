package com.jalmevio.tts.vaja;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test): Robolectric plays the phone, whose launcher opens the app's MAIN/LAUNCHER
 * activity, its TTS engine binds; then it prints the dialogs the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchVaja {

	@Test
	public void launch() throws Exception {
		Host.mountExternal();
		Application app = RuntimeEnvironment.getApplication();
		// the phone's TTS settings name this engine as the default, as the setup steps ask
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, app.getPackageName());
		Host.launch();
		for (String alert : Host.shownAlerts())
			System.out.println(alert + "\n");
	}
}
