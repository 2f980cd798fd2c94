/*
 * When the broadcast arrives, starts this package's CheckVoiceData activity in a new task; any
 * exception is printed, not thrown.
 */
package com.jalmevio.tts.vaja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class VoiceDataInstalledReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String TAG = "svox- VoiceDataInstalledReceiver";
		
		try {
			Log.e(TAG, "Received signal - voice data install finished.");
			// Start the voice data check.
			Intent startIntent = new Intent();
			startIntent.setClassName(context.getPackageName(),
					CheckVoiceData.class.getName());
			// A receiver's context has no activity task, so NEW_TASK is needed to start an
			// activity from here.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
