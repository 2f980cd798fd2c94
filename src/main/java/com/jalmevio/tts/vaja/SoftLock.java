/*
 * Loads the softlock native library; unlock returns native writeLock's result.
 */
package com.jalmevio.tts.vaja;

public class SoftLock {
	static{
		System.loadLibrary("softlock");
	}
	
	public int unlock(){
		return this.writeLock();
	}
	native int writeLock();
}
