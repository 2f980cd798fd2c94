/*
 * An Android screen that lets the user type text, hear it through the platform TextToSpeech
 * service, save it as a WAV file, and adjust speed, pitch and volume. onCreate shows a progress
 * dialog, sets the music stream volume and calls openTTS; the engine's onInit callback then
 * dismisses the dialog and checks two things: the default engine package and the SoftLock result.
 * If both checks pass, InitVaja wires the controls; otherwise dialogShow sends the user to setup.
 * The speed and pitch sliders write current_speed and current_pitch, which speak and saveToFile
 * read and divide by 100. The volume slider and the hardware volume keys both act on the music
 * stream and keep each other in step.
 */
package com.jalmevio.tts.vaja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class VajaDemo extends Activity {

	// Variables
	AudioManager audioManager;
	/**
	 * The progress dialog is created in onCreate and dismissed in onInit, so it stays up while the
	 * engine binds.
	 */
	ProgressDialog dialog;
	static final String TAG = "Vaja Demo";
	/**
	 * Compared with tts.getDefaultEngine() in onInit; only an exact match lets the screen reach
	 * InitVaja.
	 */
	static final String vaja_package = "com.jalmevio.tts.vaja";
	/**
	 * The text for the About dialog, set into its TextView by onOptionsItemSelected.
	 */
	public static final String about_me = "Vaja(TM) Text-to-Speech Engine \n"
			+ "14/02/2012 \n\n================================\n\n"
			+ "This software contains the Vaja text-to-speech engine and its related files. \n"
			+ "Permission is hereby granted you right and license to install and use this \n"
			+ "software, subject to the following conditions:\n"
			+ "\t1. Non-exclusive, non-transferable, limited right and license to install and use \n"
			+ "\t    this software solely and exclusively for your personal use\n"
			+ "\t2. Any distributing, copying, duplicating or modifying of these \n"
			+ "\t    software and the related files are prohibited. \n"
			+ "\t3. The authors' names are not used to endorse or promote products   \n"
			+ "        derived from this software without specific prior written permission. \n\n"
			+ "This software is partly composed of open-source software including\n"
			+ "- The HMM-Based Speech Synthesis Engine by HTS Working Group\n"
			+ "- The Flite Text-to-speech Engine by LTI, Carnegie Mellon University\n\n"
			+ "Vaja TTS Team\n"
			+ "National Electronics and Computer Technology Center (NECTEC)\n\n"
			+ "================================\n\n"
			+ "/* ----------------------------- */\n"
			+ "/*           The HMM-Based Speech Synthesis Engine \"hts_engine API\"  */\n"
			+ "/*           developed by HTS Working Group                          */\n"
			+ "/*           http://hts-engine.sourceforge.net/                      */\n"
			+ "/* ----------------------------- */\n" + "/*                                                                   */\n"
			+ "/*  Copyright (c) 2001-2011  Nagoya Institute of Technology          */\n"
			+ "/*                           Department of Computer Science          */\n" + "/*                                                                   */\n"
			+ "/*                2001-2008  Tokyo Institute of Technology           */\n"
			+ "/*                           Interdisciplinary Graduate School of    */\n"
			+ "/*                           Science and Engineering                 */\n" + "/*                                                                   */\n"
			+ "/* All rights reserved.                                              */\n" + "/*                                                                   */\n"
			+ "/* Redistribution and use in source and binary forms, with or        */\n"
			+ "/* without modification, are permitted provided that the following   */\n"
			+ "/* conditions are met:                                               */\n" + "/*                                                                   */\n"
			+ "/* - Redistributions of source code must retain the above copyright  */\n"
			+ "/*   notice, this list of conditions and the following disclaimer.   */\n"
			+ "/* - Redistributions in binary form must reproduce the above         */\n"
			+ "/*   copyright notice, this list of conditions and the following     */\n"
			+ "/*   disclaimer in the documentation and/or other materials provided */\n"
			+ "/*   with the distribution.                                          */\n"
			+ "/* - Neither the name of the HTS working group nor the names of its  */\n"
			+ "/*   contributors may be used to endorse or promote products derived */\n"
			+ "/*   from this software without specific prior written permission.   */\n" + "/*                                                                   */\n"
			+ "/* THIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND            */\n"
			+ "/* CONTRIBUTORS \"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES,       */\n"
			+ "/* INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF          */\n"
			+ "/* MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE          */\n"
			+ "/* DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT OWNER OR CONTRIBUTORS */\n"
			+ "/* BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL,          */\n"
			+ "/* EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED   */\n"
			+ "/* TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE,     */\n"
			+ "/* DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND ON */\n"
			+ "/* ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY,   */\n"
			+ "/* OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY    */\n"
			+ "/* OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE           */\n"
			+ "/* POSSIBILITY OF SUCH DAMAGE.                                       */\n" + "/* ------------------------------- */\n\n"
			+ "==================================\n\n"
			+ "Flite is free software. It is distributed under an X11-like license. Apart from \n"
			+ "the few exceptions noted below (which still have similarly open lincenses).\n"
			+ "the general license is\n\n" + "                  Language Technologies Institute                      \n"
			+ "                    Carnegie Mellon University                        \n"
			+ "                     Copyright (c) 1999-2009                          \n"
			+ "                       All Rights Reserved.                           \n" + "                                                                      \n"
			+ "Permission is hereby granted, free of charge, to use and distribute  \n"
			+ "this software and its documentation without restriction, including   \n"
			+ "without limitation the rights to use, copy, modify, merge, publish,  \n"
			+ "distribute, sublicense, and/or sell copies of this work, and to      \n"
			+ "permit persons to whom this work is furnished to do so, subject to   \n"
			+ "the following conditions:                                            \n"
			+ "  1. The code must retain the above copyright notice, this list of    \n" + "     conditions and the following disclaimer.                         \n"
			+ "  2. Any modifications must be clearly marked as such.                \n"
			+ "  3. Original authors' names are not deleted.                         \n"
			+ "  4. The authors' names are not used to endorse or promote products   \n"
			+ "     derived from this software without specific prior written        \n"
			+ "     permission.                                                      \n" + "                                                                      \n"
			+ "CARNEGIE MELLON UNIVERSITY AND THE CONTRIBUTORS TO \n"
			+ "THIS WORK DISCLAIM ALL WARRANTIES WITH REGARD TO THIS \n"
			+ "SOFTWARE, INCLUDING ALL IMPLIED WARRANTIES OF MERCHANTABILITY \n"
			+ "AND FITNESS, IN NO EVENT SHALL CARNEGIE MELLON UNIVERSITY \n"
			+ "NOR THE CONTRIBUTORS BE LIABLE FOR ANY SPECIAL, INDIRECT OR \n"
			+ "CONSEQUENTIAL DAMAGES OR ANY DAMAGES WHATSOEVER RESULTING \n"
			+ "FROM LOSS OF USE, DATA OR PROFITS, WHETHER IN AN ACTION OF \n"
			+ "CONTRACT, NEGLIGENCE OR OTHER TORTIOUS ACTION, ARISING OUT \n"
			+ "OF OR IN CONNECTION WITH THE USE OR PERFORMANCE OF THIS \n" + "SOFTWARE.       \n\n===================================\n";
	/**
	 * The output folder for saveToFile, created on demand; each file inside it is named from
	 * genFilename plus ".wav".
	 */
	static final String wav_path = "/sdcard/vaja-output/";

	// Controller
	private TextToSpeech tts = null;
	ImageButton speak = null;
	ImageButton reset = null;
	ImageButton save_to_file = null;
	ImageButton clear = null;
	ImageButton feedback = null;
	SeekBar seekBar_speed = null;
	SeekBar seekBar_pitch = null;
	SeekBar seekBar_volume = null;
	EditText textbox = null;

	// Initial values
	int SPEED = 100;
	/**
	 * SPEED and PITCH are the reset targets in percent, in the same units as slider progress; 100
	 * becomes a factor of 1.0f when passed to the engine.
	 */
	int PITCH = 100;
	/**
	 * Used both as the startup music stream volume in onCreate and as the volume slider's reset
	 * value, so the two start out matching. It is a stream volume step, not a percent.
	 */
	int MAX_VOLUME = 0x000f;
	/**
	 * Shared state: the speed and pitch listeners write these, and speak and saveToFile read them
	 * at the moment of use.
	 */
	int current_speed = 100;
	int current_pitch = 100;

	public static void setCurrentVolume(int vol) {
	}

	/**
	 * Looks up every control and attaches its listener. It is called from onInit only when the
	 * engine check and the unlock both pass; until then the buttons and sliders do nothing.
	 */
	public void InitVaja() {

		// Init Speak Button
		speak = (ImageButton) findViewById(R.id.bt_speak);
		speak.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String text = textbox.getText().toString();
				// Empty text is skipped, so the engine is never asked to speak nothing.
				if (!text.equals("")) {

					// Percent becomes a factor. For example, slider progress 150 gives 150 * 1.0f
					// / 100f = 1.5f, and 50 gives 0.5f. The rate and pitch are applied just before
					// each call, so moving a slider never changes speech that is already playing.
					tts.setSpeechRate(current_speed * 1.0f / 100f);
					tts.setPitch(current_pitch * 1.0f / 100f);
					HashMap<String, String> para = new HashMap<String, String>();
					// A per-utterance volume of "1" is full level relative to the stream, so
					// loudness is governed by the music stream that the volume slider sets. A pan
					// of "0" keeps the sound centred.
					para.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");
					para.put(TextToSpeech.Engine.KEY_PARAM_PAN, "0");
					// QUEUE_FLUSH stops any utterance in progress and drops queued ones, so
					// repeated taps restart the speech instead of stacking up.
					tts.speak(text, TextToSpeech.QUEUE_FLUSH, para);
				}
			}
		});

		// Init Reset Button
		reset = (ImageButton) findViewById(R.id.bt_reset);
		reset.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Reset all values
				seekBar_pitch.setProgress(PITCH);
				// setProgress fires each slider's onProgressChanged when the value changes. The
				// volume reset therefore reaches audioManager through the volume listener.
				seekBar_speed.setProgress(SPEED);
				seekBar_volume.setProgress(MAX_VOLUME);
				// Assigned directly as well, so the values are restored even when the sliders
				// already sat at these positions and no change event fired.
				current_pitch = PITCH;
				current_speed = SPEED;
			}
		});

		// Init Save button
		save_to_file = (ImageButton) findViewById(R.id.bt_save);
		save_to_file.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveToFile();
			}
		});

		// Init editText
		textbox = (EditText) findViewById(R.id.editText1);
		// Selecting the initial text lets the first keystroke replace it.
		textbox.selectAll();

		// Init Feedback
		feedback = (ImageButton) findViewById(R.id.bt_feedback);
		feedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The feedback address comes from string resources and opens in whatever app
				// handles ACTION_VIEW for it.
				Uri uri = Uri.parse(getString(R.string.feedback_url));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// Init Clear
		clear = (ImageButton) findViewById(R.id.bt_clear);
		clear.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				textbox.setText("");
				// Returns focus to the box so the user can type again at once.
				textbox.requestFocus();
			}
		});

		// Init Seek Bar
		seekBar_speed = (SeekBar) findViewById(R.id.seek_speed);
		seekBar_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Stored as-is, in percent; the conversion happens only in speak and saveToFile.
				current_speed = progress;
			}
		});

		// Init Volume control
		seekBar_volume = (SeekBar) findViewById(R.id.seek_volume);
		seekBar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Passes the slider position straight to the music stream as its volume index.
				// Flags 0 means no system volume panel appears for slider moves.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}
		});

		// Init Pitch control
		seekBar_pitch = (SeekBar) findViewById(R.id.seek_pitch);
		seekBar_pitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				current_pitch = progress;
			}
		});
	}

	/**
	 * Replaces the whole layout with the expire screen, whose buy button opens the home_url
	 * resource in a viewer app.
	 */
	public void InitExpire() {

		setContentView(R.layout.expire);

		Button buy = (Button) findViewById(R.id.buy);
		buy.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.home_url)));
				startActivity(intent);
			}
		});

	}

	/**
	 * A setup prompt that cannot be cancelled. Both buttons launch another screen and then call
	 * finish(), so this activity always closes after the user picks one.
	 */
	public void dialogShow() {

		String msg = "1. Go to : Settings > Voice input & output > Text-to-speech settings";
		msg += "\n2. Choose \"Vaja TTS\"";
		msg += "\n3. Set Vaja TTS as default engine";
		msg += "\n4. Press \"Install voice data\" and wait until completed.";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Please set Default TTS engine");
		builder.setMessage(msg);
		builder.setCancelable(false);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent();
				// An explicit action string for the system text-to-speech settings.
				// FLAG_ACTIVITY_NEW_TASK starts settings in its own task, since this activity
				// finishes right after.
				intent.setAction("com.android.settings.TTS_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		});

		builder.setNegativeButton("More detail", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent myIntent = new Intent(VajaDemo.this, VajaHelpFirstSetup.class);
				startActivity(myIntent);
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The constructor returns at once, and the engine reports readiness later through onInit.
	 * Everything that depends on a bound engine, including InitVaja, happens inside that callback.
	 * The status argument is not examined.
	 */
	public void openTTS() {
		// Init TextToSpeech
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

			public void onInit(int status) {

				Log.i(TAG, "TTS Init OK!");
				dialog.dismiss();
				
				Log.e(TAG, tts.getDefaultEngine());

				// Only when the device's default engine is this package does the code go on to the
				// unlock and data checks; any other engine leads straight to dialogShow.
				if (tts.getDefaultEngine().equals(vaja_package)) {

					// Unlock
					SoftLock lock = new SoftLock();
					// unlock_state 1 means the controls are wired; any other value shows the setup
					// dialog.
					int unlock_state = lock.unlock();

					// Voice Data
					String path_check = Environment.getExternalStorageDirectory() + "/vaja-data/pos-taging/orchid.lex";
					File f = new File(path_check);
					if (f.exists() == false) {
						
						// Show Dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(VajaDemo.this);
						builder.setMessage("Do you want to update your database.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								
								dialogShow();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.show();
					}
					
					// This runs whether or not the missing-data prompt was shown, so both dialogs
					// can appear together.
					if (unlock_state == 1) {
						InitVaja();
					} else {
						Log.i(TAG, "show dialog!");
						dialogShow();
					}
				} else {
					Log.i(TAG, "show dialog!");
					dialogShow();
				}
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo);

		// The final true makes the dialog indeterminate; it has no progress value and stays until
		// onInit dismisses it.
		dialog = ProgressDialog.show(VajaDemo.this, "", "Vaja Loading. Please wait...", true);

		// Audio Manager
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Startup sets the music stream to MAX_VOLUME, matching the reset value of the volume
		// slider.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MAX_VOLUME, 0);

		// Assigns tts, so it must come before any line below that uses the engine.
		openTTS();
		
		Log.e(TAG, tts.getDefaultEngine());

		// Log each completed utterance
		tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
			// Fired only for utterances that carry an utterance id. saveToFile sets "savefile_ok";
			// speak sets none, so only saved files are logged.
			public void onUtteranceCompleted(String utteranceId) {
				Log.i(TAG, "utteranceId = " + utteranceId);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the engine connection before the superclass tears the activity down.
		tts.shutdown();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed here so the default key handling does not also run; all other
		// keys are passed to the superclass.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			// Syncs the slider to the stream's new level after the step. For example, a raise from
			// 14 to 15 moves the slider to 15, and its listener writes 15 back to the stream.
			seekBar_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
		}
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			seekBar_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			break;
		}
		default: {
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every item, including ids matched by none of the branches.
		if (item.getItemId() == R.id.vaja_help) {

			Log.i(TAG, "show help");
			Intent myIntent = new Intent(VajaDemo.this, VajaHelpFirstSetup.class);
			startActivity(myIntent);

		} else if (item.getItemId() == R.id.vaja_about) {

			Log.i(TAG, "show about");
			// A fresh About dialog is built on each selection, with the licence text placed in its
			// text view.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.about_dialog);
			dialog.setTitle("About Vaja TTS");
			TextView text = (TextView) dialog.findViewById(R.id.text);
			text.setText(about_me);
			dialog.show();
		} else if (item.getItemId() == R.id.vaja_regis) {

			Log.i(TAG, "show register");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			// The registration layout is inflated with no parent because AlertDialog hosts it
			// through setView.
			final View view = inflater.inflate(R.layout.regis_dialog, null);
			builder.setView(view);
			builder.setTitle("Vaja TTS Registation");

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.setPositiveButton(R.string.demo_vaja_regis, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					EditText code = (EditText) view.findViewById(R.id.editText_regis_code);
					// The code entered is handed over through a static field, so it must be set
					// before RegisterVoiceData starts.
					RegisterVoiceData.REGIS_CODE = code.getText().toString();
					Intent i = new Intent(VajaDemo.this, RegisterVoiceData.class);
					startActivity(i);

				}
			});
			builder.show();
		}

		return true;
	}

	public String getDeviceID() {
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the device identifier from TelephonyManager.
		return tManager.getDeviceId();
	}

	public String genFilename() {

		// The name has day_month_year_hour_minute_second fields with one-second resolution. Two
		// saves within the same second therefore produce the same path.
		DateFormat dateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		return dateFormat.format(new Date());
	}

	public void saveToFile() {

		// Creates the output folder and any missing parents before synthesis, because the engine
		// writes to a path inside it.
		File new_dir = new File(wav_path);
		if (new_dir.exists() == false) {
			new_dir.mkdirs();
		}

		HashMap<String, String> myHashRender = new HashMap<String, String>();
		String wakeUpText = textbox.getText().toString();
		String destFileName = wav_path + genFilename() + ".wav";

		// The utterance id lets the completion listener in onCreate log the end of this save.
		myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "savefile_ok");

		// Empty text writes nothing and shows no toast, although the folder may already have been
		// created above.
		if (!wakeUpText.equals("")) {

			// Uses the same percent-to-factor conversion as the speak button, so the saved audio
			// matches what speak would play.
			tts.setSpeechRate(current_speed * 1.0f / 100f);
			tts.setPitch(current_pitch * 1.0f / 100f);
			// The toast appears only when the call returns SUCCESS, which reports that the request
			// was accepted; the end of writing is signalled separately through the utterance
			// listener.
			if (tts.synthesizeToFile(wakeUpText, myHashRender, destFileName) == TextToSpeech.SUCCESS)
				Toast.makeText(this, "Save file succeed :" + destFileName, Toast.LENGTH_SHORT).show();
		}
	}

}
