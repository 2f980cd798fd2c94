/*
 * A screen-less activity that logs the device ID and cache directory path, then closes itself.
 */
package com.jalmevio.tts.vaja;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Vaja extends Activity {
	
	public static String TAG = "Vaja MAIN";
	
	public  String getDeviceID(){
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		Log.e(TAG, getDeviceID() + getCacheDir().getAbsolutePath());
        // No layout is ever set, so nothing is shown; the activity exits as soon as it has logged.
        finish();
	}

}
