/*
 * Holds one voice's name, gender and age in public fields.
 */
package com.jalmevio.tts.vaja;

public class Voice {

	public String name;
	public String gender;
	public int age;

	public Voice(String name, String gender, int age){
		this.name = name;
		this.gender = gender;
		this.age = age;
	}
}
