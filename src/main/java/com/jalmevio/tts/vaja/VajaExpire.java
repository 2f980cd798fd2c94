/*
 * Activity that only shows the expire layout when it is created.
 */
package com.jalmevio.tts.vaja;

import android.app.Activity;
import android.os.Bundle;

public class VajaExpire extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expire);
	}
	
}
