/*
 * Loads the ttsvaja native library and passes pitch rates to it.
 */
package com.jalmevio.tts.vaja;

public class Setting {
	static{
	System.loadLibrary("ttsvaja");
	}
	
	native void native_setPicth(int iPitchRate);
	
	public void setPitch(int iPitchRate){
		native_setPicth(iPitchRate);
	}
}
