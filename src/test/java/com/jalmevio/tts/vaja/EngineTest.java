/*
 * Runs the TTS service and the demo activity under Robolectric. The service tests find the engine
 * class through the manifest's TTS service intent and feed it requests through speak. They then
 * check what reaches the Framework callback: the format, the bytes and the completion. The demo
 * tests drive the VajaDemo views and check what reaches the shadowed TextToSpeech, the audio
 * manager and the started intents. Before each test, mount gives a freshly emptied external
 * storage.
 */
package com.jalmevio.tts.vaja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Plays the framework's side of a synthesis. */
	static class Framework implements SynthesisCallback {
		/**
		 * Stay zero until start is called, so hasStarted reports false until then.
		 */
		int sampleRate, format, channels;
		final ByteArrayOutputStream audio = new ByteArrayOutputStream();
		boolean done;
		/**
		 * Runs after each chunk is written, so a test can act in the middle of a synthesis.
		 */
		Runnable onAudio = () -> {};

		/**
		 * The 1000-byte cap forces the service to split its audio, and audioAvailable fails any
		 * chunk that is longer.
		 */
		public int getMaxBufferSize() { return 1000; }
		public int start(int sampleRateInHz, int audioFormat, int channelCount) {
			sampleRate = sampleRateInHz; format = audioFormat; channels = channelCount;
			return TextToSpeech.SUCCESS;
		}
		public int audioAvailable(byte[] buffer, int offset, int length) {
			assertTrue(length <= getMaxBufferSize());
			audio.write(buffer, offset, length);
			onAudio.run();
			return TextToSpeech.SUCCESS;
		}
		public int done() { done = true; return TextToSpeech.SUCCESS; }
		public void error() {}
		public void error(int errorCode) {}
		public boolean hasStarted() { return sampleRate > 0; }
		public boolean hasFinished() { return done; }
	}

	@Before
	public void mount() throws Exception {
		Host.mountExternal();
	}

	/**
	 * Takes the first service that answers the TTS service intent in this package. asSubclass
	 * throws if that class does not extend VajaTtsService.
	 */
	private VajaTtsService engine() throws Exception {
		Intent bind = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).setPackage(app.getPackageName());
		String name = app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.name;
		return Robolectric.buildService(Class.forName(name).asSubclass(VajaTtsService.class), bind).create().get();
	}

	/**
	 * Rate and pitch are set through reflection on the request. The callers read the Framework
	 * right after this returns, so they count on the whole synthesis, done included, happening
	 * inside onSynthesizeText.
	 */
	private Framework speak(VajaTtsService engine, Framework framework, String text, int rate) {
		SynthesisRequest request = new SynthesisRequest(text, new Bundle());
		ReflectionHelpers.callInstanceMethod(request, "setSpeechRate", ClassParameter.from(int.class, rate));
		ReflectionHelpers.callInstanceMethod(request, "setPitch", ClassParameter.from(int.class, 100));
		engine.onSynthesizeText(request, framework);
		return framework;
	}

	@Test
	public void serviceSpeaksThaiIntoTheFrameworkCallback() throws Exception {
		VajaTtsService engine = engine();
		assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE, engine.onIsLanguageAvailable("tha", "THA", ""));
		// onLoadLanguage gives the same answer as onIsLanguageAvailable, so English is refused
		// here too.
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, engine.onLoadLanguage("eng", "USA", ""));
		assertArrayEquals(new String[] { "tha", "THA", "" }, engine.onGetLanguage());

		Framework framework = speak(engine, new Framework(), "สวัสดี", 100);
		// The engine hands over 16 kHz, 16-bit, mono audio.
		assertEquals(16000, framework.sampleRate);
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, framework.format);
		assertEquals(1, framework.channels);
		assertTrue(framework.done);

		// the framework hears the engine's own samples, two bytes each
		ShortBuffer engineSamples = ShortBuffer.allocate(framework.audio.size());
		// A second, direct synthesis of the same text gives the reference samples. engineSamples
		// was sized by the byte count, which is twice the room it needs.
		new SpeechSynthesis(new SpeechSynthesis.SynthReadyCallback() {
			public void onSynthDataReady(short[] samples) { engineSamples.put(samples); }
			public void onSynthDataComplete() {}
		}).synthesize("สวัสดี");
		// Every sample became exactly two bytes.
		assertEquals(framework.audio.size(), engineSamples.position() * 2);
		// Reading the bytes back as little-endian shorts must give the engine's samples. flip
		// limits the reference buffer to what was put in it.
		ShortBuffer heard = ByteBuffer.wrap(framework.audio.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		assertEquals(engineSamples.flip(), heard);
	}

	@Test
	public void audioGrowsWithTheTextAndShrinksWithTheRate() throws Exception {
		VajaTtsService engine = engine();
		int shortText = speak(engine, new Framework(), "สวัสดี", 100).audio.size();
		int longText = speak(engine, new Framework(), "สวัสดีค่ะ ฉันชื่อนก", 100).audio.size();
		// Rate 200 against 100 must give less audio for the same text.
		int faster = speak(engine, new Framework(), "สวัสดี", 200).audio.size();
		assertTrue(longText > shortText);
		assertTrue(faster < shortText);
	}

	@Test
	public void stopEndsTheSynthesis() throws Exception {
		VajaTtsService engine = engine();
		Framework framework = new Framework();
		// stop is called as soon as the first chunk arrives.
		framework.onAudio = engine::onStop;
		speak(engine, framework, "สวัสดีค่ะ ฉันชื่อนก พูดได้สองภาษา", 100);
		// The loop in onSynthDataReady still finishes the block it is sending, so 2048 bytes get
		// through (as 1000, 1000 and 48), and done is still reported.
		assertEquals(2048, framework.audio.size());
		assertTrue(framework.done);
	}

	@Test
	public void demoAsDefaultEngineIsRefusedByTheLicenceAndAsksForTheDatabase() throws Exception {
		// Names this package as the phone's default TTS engine before the launch.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, app.getPackageName());
		Host.launch();

		List<String> shown = Host.shownAlerts();
		assertTrue(shown.toString(), shown.contains("[] Do you want to update your database."));
		// The setup instructions are the last alert still showing.
		assertTrue(shown.toString(), shown.get(shown.size() - 1).startsWith("[Please set Default TTS engine] 1. Go to"));
	}

	/**
	 * Builds and resumes VajaDemo, then calls InitVaja directly.
	 */
	private VajaDemo demo() {
		VajaDemo demo = Robolectric.buildActivity(VajaDemo.class).setup().get();
		demo.InitVaja();
		return demo;
	}

	@Test
	public void speakUsesTheSlidersAndSkipsEmptyText() {
		VajaDemo demo = demo();
		// The TextToSpeech that the demo created.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		((EditText) demo.findViewById(R.id.editText1)).setText("สวัสดี");
		((SeekBar) demo.findViewById(R.id.seek_speed)).setProgress(150);
		((SeekBar) demo.findViewById(R.id.seek_pitch)).setProgress(80);
		demo.findViewById(R.id.bt_speak).performClick();

		assertEquals("สวัสดี", shadowOf(tts).getLastSpokenText());
		// The rate and pitch are read from the TextToSpeech's own mParams bundle, where the slider
		// values must land unchanged.
		Bundle params = ReflectionHelpers.getField(tts, "mParams");
		assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(80, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));

		shadowOf(tts).clearLastSpokenText();
		((EditText) demo.findViewById(R.id.editText1)).setText("");
		// With empty text the click speaks nothing.
		demo.findViewById(R.id.bt_speak).performClick();
		assertNull(shadowOf(tts).getLastSpokenText());

		// the demo speaks on both channels: pan 0 is the centre
		HashMap<String, String> spoken = new HashMap<String, String>();
		// Swaps the demo's tts field for a subclass whose speak only records the params it is
		// given.
		ReflectionHelpers.setField(demo, "tts", new TextToSpeech(demo, null) {
			public int speak(String text, int queueMode, HashMap<String, String> params) {
				spoken.putAll(params);
				return SUCCESS;
			}
		});
		((EditText) demo.findViewById(R.id.editText1)).setText("สวัสดี");
		demo.findViewById(R.id.bt_speak).performClick();
		assertEquals("0", spoken.get(TextToSpeech.Engine.KEY_PARAM_PAN));
	}

	@Test
	public void saveSynthesizesToAWavFile() {
		VajaDemo demo = demo();
		((EditText) demo.findViewById(R.id.editText1)).setText("สวัสดี");
		demo.findViewById(R.id.bt_save).performClick();

		File wav = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFile();
		// Deletes the file and then its two enclosing folders before the asserts, so a failed
		// assert leaves no output behind; File.delete leaves a folder in place if it is not empty.
		wav.delete();
		wav.getParentFile().delete();
		wav.getParentFile().getParentFile().delete();
		// The file name is made of digits and underscores only.
		assertTrue(wav.getPath(), wav.getPath().matches("/sdcard/vaja-output/[0-9_]+\\.wav"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Save file succeed :"));
	}

	@Test
	public void resetClearFeedbackAndVolumeControls() {
		VajaDemo demo = demo();
		SeekBar speed = demo.findViewById(R.id.seek_speed), pitch = demo.findViewById(R.id.seek_pitch), volume = demo.findViewById(R.id.seek_volume);
		AudioManager audio = (AudioManager) demo.getSystemService(Context.AUDIO_SERVICE);

		// The volume bar sets the music stream: 7 on the bar is 7 on the stream.
		volume.setProgress(7);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Volume up raises the stream by one, and the bar follows to 8.
		demo.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(8, volume.getProgress());

		speed.setProgress(30);
		pitch.setProgress(170);
		// Reset puts speed and pitch back to 100 and volume to 15.
		demo.findViewById(R.id.bt_reset).performClick();
		assertEquals(100, speed.getProgress());
		assertEquals(100, pitch.getProgress());
		assertEquals(15, volume.getProgress());

		EditText text = demo.findViewById(R.id.editText1);
		text.setText("สวัสดี");
		demo.findViewById(R.id.bt_clear).performClick();
		assertEquals("", text.getText().toString());

		// Feedback opens the app's feedback_url string with ACTION_VIEW.
		demo.findViewById(R.id.bt_feedback).performClick();
		Intent feedback = shadowOf(demo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertEquals(demo.getString(R.string.feedback_url), feedback.getDataString());
	}
}
