package com.jalmevio.tts.vaja;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.util.Log;

/**
 * API for speech synthesis.
 *
 */
public class SpeechSynthesis {

    private static final String TAG = SpeechSynthesis.class.getSimpleName();

    static{
    	System.loadLibrary("ttsvaja");
    }
    
    private static final int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;


    // Initializes the native engine and keeps the callback that receives the audio data.
    public SpeechSynthesis(SynthReadyCallback callback) {

    	// engine_status is static, so every instance shares it; 1 means the engine is ready.
    	engine_status = nativeInitialize();

    	Log.i(TAG, "Vaja Engine Status = "+engine_status);
        
        mCallback = callback;
    }


    // Synthesis callback
    public interface SynthReadyCallback {
        /**
         * Current buffer ready.
         *
         * @param synthAvailable The new buffer.
         */
        public abstract void onSynthDataReady(short[] synthAvailable);
        public abstract void onSynthDataComplete();
    }

    private final SynthReadyCallback mCallback;

    private int mNativeData;

    /**
     * Sample-rate of the generated audio data.
     * See {@link SpeechSynthesis#getSampleRate()}
     */
    private static final int SYNTH_SAMPLE_RATE = 16000;
    private static final int SAMPLE_BUFFER_SIZE = 2048;

    public static int engine_status;
    
    private final String mDatapath =  "";

    /**
     * Sample-rate of the generated audio data.
     */
    public int getSampleRate() {
        return SYNTH_SAMPLE_RATE;
    }
    
    public int getAudioFormat() {
        return AudioFormat.ENCODING_PCM_16BIT;
    }
    
    public int getChannelCount() {
        return 1;
    }
    
    /**
     * used by Text-To-Speech system
     */
    public int getBufferSizeInBytes() {
        // This is 2048 bytes. Because the format is 16-bit mono, that is 1024 samples per buffer.
        return SAMPLE_BUFFER_SIZE;
         
    }
    
    // this API is used by Text-To-Speech system
    public void setLanguage(String a, int b) {

    }
    
    /**
     * Set pitch for voice
     */
    public void setPitch(int pitch) {
      nativeSetPitch(pitch);
    }


    /**
     * Speaks the supplied text, initializing the engine again first
     * if it is not ready.
     * @param text
     */
    public void synthesize(final String text) {
      Log.i(TAG, "synthesize ("+ text +") engine ("+engine_status+")");  
      
      // Any status other than 1 runs initialization again first. The new status is kept for the
      // next call, and the text is spoken whatever that status is.
      if (engine_status == 1) {
		  nativeSpeak(text);
	  }
	  else{
		  engine_status = nativeInitialize();
		  nativeSpeak(text);
	  }
       
	  Log.i(TAG, "synthesize (OK)");
    }

    /**
     * Set rate for voice
     */
    public void setRate(int rate) {
      nativeSetRate(rate);
    }

    public void stop() {
    	nativeStop();
    }

    /**
     * Handles the callback from the native thread.
     *
     * @param data response data, might be null for end of file.
     */
    private void nativeSynthCallback(short[] data) {
       
        if(mCallback != null) {
        	// A null buffer marks the end of synthesis and goes to onSynthDataComplete. Every
        	// non-null buffer goes to onSynthDataReady on the native caller's thread.
        	if (data != null)
        		mCallback.onSynthDataReady(data);
        	else 
        		mCallback.onSynthDataComplete();
        }
        else
        	Log.i(TAG, "this.mCallback == null");
        
    }

    /**
     * Initializes the speech synthesis.
     *
     * @return the engine status; 1 means the engine is ready.
     */
    private native int nativeInitialize();
    private native int nativeSetRate(int rate);

    private native int nativeSpeak(String textadded);

    private native void nativeStop();
    

    private native void nativeSetPitch(int pitch);
	
	@Override
	protected void finalize() {
	   
	}
    
    
}
