/*
 * Shows the engine's preference screen, fills its voice list with a single entry, and saves the
 * current voice index and pitch to a text file under external storage when the screen stops.
 * ReadBinarySetting only reads and logs the file's first line; it does not change the two fields.
 */
package com.jalmevio.tts.vaja;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EngineSettings extends PreferenceActivity implements
		Preference.OnPreferenceClickListener,
		SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String TAG = "VAJA Engine Setting";

	/**
	 * Defaults are pitch 100 and voice index 0, and WriteBinarySetting saves whatever these fields
	 * hold.
	 */
	public int picth = 100;
	public int current_voice = 0;

	/**
	 * Resolved against the external storage root once, when the activity object is created.
	 */
	public String SETTING_FILE = Environment.getExternalStorageDirectory() + "/vaja-data/setting.vaja";
	public int BUFFER_SIZE = 32;
	
	/**
	 * Reads the first line of SETTING_FILE and logs it with the current fields. If the file is
	 * missing or a read fails, a stack trace is printed and nothing else happens.
	 */
	public void ReadBinarySetting(){
		try {
        	DataInputStream SettingReadStream = new DataInputStream(new BufferedInputStream(new FileInputStream(SETTING_FILE)));
			try {
				String para= SettingReadStream.readLine();
				
				Log.e(TAG, para + "Read PICTH = " + picth + ", VOICE = "
						+ current_voice);
				SettingReadStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void WriteBinarySetting(){
		try (DataOutputStream SettingWriteStream = new DataOutputStream(new FileOutputStream(SETTING_FILE))) {
			
				Log.e(TAG,"Write PICTH = " + picth + ", VOICE = "
					+ current_voice);
				// With the defaults this writes the text "0<tab>100". writeBytes keeps only the
				// low byte of each char, which holds for digits and the tab.
				SettingWriteStream.writeBytes(current_voice + "\t" +picth);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.engine_settings);
		
		
		CharSequence voice[] = new CharSequence[] {"Nok"};
		CharSequence voice_value[] = new CharSequence[] { "1"};
		
			ListPreference lp = (ListPreference) findPreference("tts_voice");
			if (lp != null) {
				lp.setEntries(voice);
				lp.setEntryValues(voice_value);
			
				// Selects entry current_voice; with the default 0 this picks "Nok", the only
				// entry.
				lp.setValueIndex(current_voice);
			
			}

				
		
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		// Saves on every stop, so the file reflects the fields each time the screen leaves view.
		WriteBinarySetting();
	}

	@Override
	protected void onPause() {
		super.onPause();
	
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
	}

}
