/*
 * Answers the platform text-to-speech voice-data check. It first writes a padded 15-character
 * device identifier to app storage. It then checks that every required dictionary and model file
 * exists under the external data folder and counts the voice folders whose descriptor yields a
 * name. If voices are found, it asks SoftLock to unlock before reporting the one supported
 * language as available or unavailable. Reading a descriptor also registers the voice in
 * VajaSetting, which is why onCreate clears that list first. The static vaja_lock flag carries the
 * unlock outcome to DownloadVoiceData, and hasVoiceData and getVoiceList reuse the same checks
 * outside the activity.
 */
package com.jalmevio.tts.vaja;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class CheckVoiceData extends Activity {

	private static final String TAG = "VAJA CHECK_VOICE";
	private static final String PICO_LINGWARE_PATH = Environment.getExternalStorageDirectory() + "/vaja-data/";
    private static final String VAJA_DATA = Environment.getExternalStorageDirectory() + "/.vaja/vaja.dat";
	/**
	 * Paths relative to the data folder; every one must exist, or the language is reported as
	 * missing data before any voice folder is examined.
	 */
	private static final String[] BASE_FILE = {
			"dict/thai.word", 
			"dict/pronun.word", 
			"dict/thai.dar", 
			"dict/eng.dar", 
			"dict/acronym.word", 
			"dict/acronym.dar", 
			"dict/eng.word", 
			"dict/pronun.dar", 
			"g2p/corpus_uni_bo.data", 
			"g2p/structure.data", 
			"g2p/corpus_uni.data", 
			"g2p/tree.text", 
			"g2p/corpus_bi.data", 
			"word-boundary/series.word", 
			"word-boundary/replace.word", 
			"word-boundary/index.dar", 
			"word-segment/model", 
			"text-analysis/text", 
			"text-analysis/key", 
			"text-analysis/number", 
			"text-analysis/spacebreak",
			"pos-taging/orchid.lex",			
			"pos-taging/orchid_t3_ngrams",
			"phrasebreak/newTree.tree"
	};
	/**
	 * Sent back unchanged in the result intent as the "dataFiles" extra, next to "dataRoot".
	 */
	private static final String[] dataFiles = {
			"dict/thai.word", 
			"dict/pronun.word", 
			"dict/thai.dar", 
			"dict/eng.dar", 
			"dict/acronym.word", 
			"dict/acronym.dar", 
			"dict/eng.word", 
			"dict/pronun.dar", 
			"g2p/corpus_uni_bo.data", 
			"g2p/structure.data", 
			"g2p/corpus_uni.data", 
			"g2p/tree.text", 
			"g2p/corpus_bi.data", 
			"word-boundary/series.word", 
			"word-boundary/replace.word", 
			"word-boundary/index.dar", 
			"word-segment/model", 
			"text-analysis/text", 
			"text-analysis/key", 
			"text-analysis/number", 
			"text-analysis/spacebreak",
			"pos-taging/orchid.lex",			
			"pos-taging/orchid_t3_ngrams",
			"phrasebreak/newTree.tree"
	};
	private static final String[] dataFilesInfo = {
			"dict/thai.word", 
			"dict/pronun.word", 
			"dict/thai.dar", 
			"dict/eng.dar", 
			"dict/acronym.word", 
			"dict/acronym.dar", 
			"dict/eng.word", 
			"dict/pronun.dar", 
			"g2p/corpus_uni_bo.data", 
			"g2p/structure.data", 
			"g2p/corpus_uni.data", 
			"g2p/tree.text", 
			"g2p/corpus_bi.data", 
			"word-boundary/series.word", 
			"word-boundary/replace.word", 
			"word-boundary/index.dar", 
			"word-segment/model", 
			"text-analysis/text", 
			"text-analysis/key", 
			"text-analysis/number", 
			"text-analysis/spacebreak",
			"pos-taging/orchid.lex",			
			"pos-taging/orchid_t3_ngrams",
			"phrasebreak/newTree.tree"
	};
	/**
	 * Only index 0 is ever put in the available or unavailable list, so results name a single
	 * language.
	 */
	private static final String[] supportedLanguages = {
		"tha-THA"		
	};		   
	
	/**
	 * Uses the telephony device id, or ANDROID_ID when that is null, and normalises it to exactly
	 * 15 characters. A 5-character id such as "12345" gains 10 leading zeros, giving
	 * "000000000012345". A 16-character id keeps its last 15 characters. uidResult is set only in
	 * that longer case, which is also the only case where the final ternary returns it.
	 */
	public String getDeviceID() {
		String uidResult = "";
		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		String uid = tManager.getDeviceId();
		Log.d("CheckVoiceData","DeviceId: " + uid);
		if ( uid == null ) {
			uid = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 
			Log.d("CheckVoiceData","Android Id: " + uid);
		}
		
		if ( uid.length() < 15 ) {
			for( int i = 15 - uid.length(); i > 0; i-- ) {	
		    	uid = "0"+uid;
		    }
		}
		else if ( uid.length() > 15 ) {
			uidResult = uid.substring(uid.length()-15, uid.length());
		}
		
		return  uid.length() > 15 ? uidResult : uid;
	}
	
	/**
	 * Makes sure the hidden external folder exists, then writes the id to "public.dat" in the
	 * app's own files directory; any write failure is silently ignored.
	 */
	public void writeDeviceID(String idd) {
		checkAndCreateDirectory();
		
		try {
			FileOutputStream fout = openFileOutput("public.dat",MODE_WORLD_READABLE);
			OutputStreamWriter osw = new OutputStreamWriter(fout);
			osw.write(idd);
			osw.close();
			fout.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Static so other activities can read it; it becomes true only when voices exist but
	 * SoftLock.unlock does not return 1, and it is reset to false on every other path through
	 * onCreate.
	 */
	public static boolean vaja_lock = false;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String idd = getDeviceID();
		writeDeviceID(idd);
		int ret = TextToSpeech.Engine.CHECK_VOICE_DATA_PASS;
		boolean missing = false;

		// ReadVoiceName appends to this shared list, so clearing it first keeps repeated checks
		// from registering the same voice twice.
		VajaSetting.voice.clear();

		ArrayList<String> available = new ArrayList<String>();
		ArrayList<String> unavailable = new ArrayList<String>();
		HashMap<String, Boolean> languageCountry =new HashMap<String, Boolean>();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			ArrayList<String> langCountryVars = extras.getStringArrayList(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR);
			if (langCountryVars != null) {		
				for (int i = 0; i < langCountryVars.size(); i++) {
					if (langCountryVars.get(i).length() > 0) {						
						languageCountry.put(langCountryVars.get(i), true);
					}
				}
			}
		}
		
		// The first missing file marks the language unavailable once and stops the scan, so the
		// voice and lock checks are skipped.
		for (int i = 0; i < BASE_FILE.length; i++) {
			String file = PICO_LINGWARE_PATH + BASE_FILE[i];
			if (!fileExists(file)) {
				missing = true;
				ret = TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA;
				unavailable.add(supportedLanguages[0]);
				break;
			}
		}		
				
		if(!missing){
			int voice_count = 0;
			File voice_dir = new File(PICO_LINGWARE_PATH + "voice");
			if (voice_dir.isDirectory()) {
				String paths[] = voice_dir.list();
				// Each entry under voice/ counts only if its "me" descriptor yields a non-empty
				// name.
				for (int i = 0; i < paths.length; i++) {
					String v = ReadVoiceName(PICO_LINGWARE_PATH + "voice/"+ paths[i]);
					if (v != null){
						voice_count++;
					}					
				}
			}
					
			if(voice_count>0){
				SoftLock sl = new SoftLock();
				// A return value of 1 is treated as unlocked; any other value reports missing data
				// and sets vaja_lock.
				int st = sl.unlock();
			
				if(st==1){
					available.add(supportedLanguages[0]);
					vaja_lock = false;
				}else{
					ret = TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA;
					unavailable.add(supportedLanguages[0]);
					vaja_lock = true;
				}
			}else{
				vaja_lock = false;
				ret = TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA;
				unavailable.add(supportedLanguages[0]);
			}
		}
		else{
			vaja_lock = false;
		}

		Intent returnData = new Intent();
		returnData.putExtra("dataRoot", PICO_LINGWARE_PATH);
		returnData.putExtra("dataFiles", dataFiles);
		returnData.putExtra("dataFilesInfo", dataFilesInfo);
		
		Log.i("Text", ret+"");

		// ret stays CHECK_VOICE_DATA_PASS only on the path where files, voices and unlock all
		// succeed.
		returnData.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, available);
		returnData.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_UNAVAILABLE_VOICES, unavailable);
		setResult(ret, returnData);
		finish();
	}

	/**
	 * Same file and voice checks as onCreate, but without the unlock step or a result intent; it
	 * also registers each voice it reads in VajaSetting.
	 */
	public static boolean hasVoiceData() {
		boolean missing = false;

		for (int i = 0; i < BASE_FILE.length; i++) {
			String file = PICO_LINGWARE_PATH + BASE_FILE[i];
			if (!fileExists(file)) {
				missing = true;
				return false;
			}
		}		
				
		if(!missing){
			int voice_count = 0;
			File voice_dir = new File(PICO_LINGWARE_PATH + "voice");
			if (voice_dir.isDirectory()) {
				String paths[] = voice_dir.list();
				for (int i = 0; i < paths.length; i++) {
					String v = ReadVoiceName(PICO_LINGWARE_PATH + "voice/"+ paths[i]);
					if (v != null){
						voice_count++;
					}					
				}
			}
					
			if(voice_count==0){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Parses the tab-separated "me" file in a voice folder, taking values for the keys name,
	 * gender and age. Lines without a tab are skipped. For example, a line "age\t30" sets vage to
	 * 30. A non-numeric age throws, which is caught and makes the method return null. The voice is
	 * registered, and its name returned, only when a name was found.
	 */
	private static String ReadVoiceName(String path) {
		String vname = "";
		String vgender = "";
		int vage = 0;
		if(fileExists(path+"/me")){
			try {
				FileInputStream fstream = new FileInputStream(path+"/me");
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				
				//Read File Line By Line
					String strLine;
					while ((strLine = br.readLine()) != null)   {
						String pp[] = strLine.split("\t");
						if(pp.length > 1){
							if(pp[0].equals("name")){
								vname = pp[1];
							}
							else if(pp[0].equals("gender")){
								vgender = pp[1];
							}
							else if(pp[0].equals("age")){
								vage = Integer.parseInt(pp[1]);
							}
						}
					}
					in.close();
					if(!vname.equals("")){
						VajaSetting.SettingAddVoice(vname,vgender,vage);
						return vname;
					}
			} catch (Exception e) {
				e.printStackTrace();		
			}
		}

		return null;
	}
	
	private static boolean fileExists(String filename) {
		return new File(filename).exists();
	}
	
	/**
	 * Relies on ReadVoiceName having just registered the voice, taking the last entry of
	 * VajaSetting.voice as that voice; the list is empty when the voice folder is absent.
	 */
	public static ArrayList<Voice> getVoiceList(){
		ArrayList<Voice> listv = new ArrayList<Voice>();
		File voice_dir = new File(PICO_LINGWARE_PATH + "voice");
		if (voice_dir.isDirectory()) {
			String paths[] = voice_dir.list();
			for (int i = 0; i < paths.length; i++) {
				String v = ReadVoiceName(PICO_LINGWARE_PATH + "voice/"+ paths[i]);
				if (v != null) {
					Voice voi = VajaSetting.voice.get(VajaSetting.voice.size() - 1);
					listv.add(voi);
				}					
			}
			return listv;
		}
		else{
			return listv;
		}
	}
	
	public static void checkAndCreateDirectory() {
		File new_dir = new File(Environment.getExternalStorageDirectory() + "/.vaja/");
		
		if ( !new_dir.exists() ) {
			
			new_dir.mkdirs();
		}
	
		
	}

	
}
