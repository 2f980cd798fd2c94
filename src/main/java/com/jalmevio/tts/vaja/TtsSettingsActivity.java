/*
 * Shows the engine's preference screen, built from the engine_settings XML resource.
 */
package com.jalmevio.tts.vaja;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class TtsSettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.engine_settings);
	}

}
