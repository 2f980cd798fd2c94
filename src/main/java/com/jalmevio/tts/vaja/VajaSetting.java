/*
 * Keeps one static list of Voice entries for the whole process; callers append to it and read it.
 */
package com.jalmevio.tts.vaja;

import java.util.ArrayList;

public class VajaSetting {
	
	public static ArrayList<Voice> voice = new ArrayList<Voice>();

	public static void SettingAddVoice(String name, String gender, int age){
		
		Voice v = new Voice(name, gender, age);
        voice.add(v);
	}
	
	public static ArrayList<Voice> SettingGetVoiceList(){
		
		// Returns the shared list itself, not a copy.
		return voice;
	}
	
}
