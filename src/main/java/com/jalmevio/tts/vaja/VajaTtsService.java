/*
 * Connects SpeechSynthesis to the Android text-to-speech framework and offers Thai only.
 * onSynthesizeText keeps the request's callback in mCallback, opens it with the engine's sample
 * rate, format and channel count, sets rate and pitch, then hands the text to the engine. The
 * engine answers through onSynthDataReady, which turns the samples into bytes and passes them on
 * in chunks, and through onSynthDataComplete, which ends the request.
 */
package com.jalmevio.tts.vaja;

import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;

/**
 * The engine service that the system binds to: it joins SpeechSynthesis to the framework.
 */
public class VajaTtsService extends TextToSpeechService implements SpeechSynthesis.SynthReadyCallback {

	private SpeechSynthesis mEngine;
	/**
	 * Set again for each request. The data callbacks write to whichever callback was set last, so
	 * onSynthesizeText has to run before them.
	 */
	private SynthesisCallback mCallback;

	@Override
	public void onCreate() {
		mEngine = new SpeechSynthesis(this);
		super.onCreate();
	}

	@Override
	protected int onIsLanguageAvailable(String lang, String country, String variant) {
		if (!"tha".equals(lang))
			return TextToSpeech.LANG_NOT_SUPPORTED;
		// For example, ("tha", "THA") gives LANG_COUNTRY_AVAILABLE and ("tha", "") gives
		// LANG_AVAILABLE; the language match is case-sensitive.
		return "THA".equals(country) ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
	}

	@Override
	protected String[] onGetLanguage() {
		return new String[] { "tha", "THA", "" };
	}

	@Override
	protected int onLoadLanguage(String lang, String country, String variant) {
		return onIsLanguageAvailable(lang, country, variant);
	}

	@Override
	protected void onStop() {
		mEngine.stop();
	}

	@Override
	protected void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
		mCallback = callback;
		// start has to come before any audioAvailable call on the same callback.
		callback.start(mEngine.getSampleRate(), mEngine.getAudioFormat(), mEngine.getChannelCount());
		mEngine.setRate(request.getSpeechRate());
		mEngine.setPitch(request.getPitch());
		mEngine.synthesize(request.getCharSequenceText().toString());
	}

	// 16-bit PCM: each sample as two bytes, low byte first
	@Override
	public void onSynthDataReady(short[] synthAvailable) {
		byte[] audio = new byte[synthAvailable.length * 2];
		for (int i = 0; i < synthAvailable.length; i++) {
			audio[2 * i] = (byte) synthAvailable[i];
			audio[2 * i + 1] = (byte) (synthAvailable[i] >> 8);
		}
		int max = mCallback.getMaxBufferSize();
		// No chunk is larger than the callback allows: 2500 bytes with a maximum of 1000 go out as
		// 1000, 1000 and 500.
		for (int offset = 0; offset < audio.length; offset += max)
			mCallback.audioAvailable(audio, offset, Math.min(max, audio.length - offset));
	}

	@Override
	public void onSynthDataComplete() {
		mCallback.done();
	}
}
