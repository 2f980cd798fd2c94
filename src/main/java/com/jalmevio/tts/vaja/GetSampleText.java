/*
 * Answers the TTS engine's sample-text request by returning a fixed Thai and English sentence in
 * the "sampleText" extra, then finishes immediately.
 */
package com.jalmevio.tts.vaja;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public class GetSampleText extends Activity {
	
	private static final String TAG="Vaja TTS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent returnData = new Intent();
		// return the sample text to the TTS engine
		Intent i = this.getIntent();
		i.getExtras().getString("language");
		i.getExtras().getString("country");
		i.getExtras().getString("variant");
		
		returnData.putExtra("sampleText", "สวัสดีค่ะ ฉันชื่อนก พูดได้สองภาษา ภาษาไทยและอังกฤษ Hello I am Nok I can speak Thai and English");

		// LANG_AVAILABLE is returned whatever locale was requested.
		setResult(TextToSpeech.LANG_AVAILABLE, returnData);
		
		finish();
	}
	
	

}
