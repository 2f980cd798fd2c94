/*
 * Downloads and installs voice data. onCreate gets the device id and the first Google account,
 * then starts DownloadFileAsync if vaja_lock is clear and a network is connected; with no network
 * it opens wireless settings. The task posts device and account to the server. A reply of "EXP"
 * marks expiry, while two URLs joined by "##" cause a data zip and a PDF to be saved in the data
 * folder and the zip to be unpacked there. onPostExecute cleans up, broadcasts LANGUAGES_UPDATED
 * on success and finishes the activity. When locked, an expiry screen passes the typed code to
 * RegisterVoiceData instead.
 */
package com.jalmevio.tts.vaja;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DownloadVoiceData extends Activity {

	/**
	 * Set in onCreate before the task starts and read on the background thread as the "device"
	 * form field.
	 */
	public static String device_id;
	public static final String BROADCAST_LANGUAGES_UPDATED = "com.jalmevio.tts.vaja.LANGUAGES_UPDATED";
	
	/**
	 * Set to true in onCreate just before the download task is executed.
	 */
	public static boolean process_download = false;

	private DownloadFileAsync mAsynExtract; 
	File rootDir = Environment.getExternalStorageDirectory();

	/**
	 * Saved under the data folder; the zip is deleted after a successful run, and the PDF is moved
	 * into the voice folder.
	 */
	public String fileName = "vaja-data.zip";
	public String fileName2 = "pdf.zip";
	public String fileURL = "http://voicedata.example/tts_android/x.check.php";
	
	public String VAJA_DIR ="/vaja-data/";
	/**
	 * Target folder for the PDF; it is expected to come from the unpacked zip, since the rename
	 * does not create it.
	 */
	public String VAJA_VOICE ="/voice/thai-nok/";
	
	/**
	 * Built once during field initialisation from rootDir, so it always matches the folder used by
	 * checkAndCreateDirectory(VAJA_DIR).
	 */
	public String ROOT_FOLDER = rootDir + VAJA_DIR;
	
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;

	public String google_account = "";
	
    /**
     * Written by the background task and read in onPostExecute to choose cleanup and the result
     * code.
     */
    public boolean expire_flag = false;
    public boolean has_problem = false;
	
	public static final String LOG_TAG = "Vaja Data Dowloader";
	
	/**
	 * Same normalisation as CheckVoiceData: a 5-character id "12345" becomes "000000000012345",
	 * and a longer id keeps its last 15 characters.
	 */
	public String getDeviceID() {
		String uidResult = "";
		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		String uid = tManager.getDeviceId();
		Log.d("DownloadVoiceData","DeviceId: " + uid);
		if ( uid == null ) {
			uid = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 
			Log.d("DownloadVoiceData","Android Id: " + uid);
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
	
	//For call back after install data
	private void onLanguagesInstalled(final int result) {
		switch (result) {
		case Activity.RESULT_OK:
			sendBroadcast(new Intent(BROADCAST_LANGUAGES_UPDATED));
			break;
		}
		finish();
	}
	
	/**
	 * Picks the first account of type "com.google". A fixed placeholder address is used when there
	 * is none or when listing accounts throws.
	 */
	public void getGoogleAccount(){
		try{
			List<String> googleAccounts = new ArrayList<String>();
			Account[] accounts = AccountManager.get(this).getAccounts();
			for (Account account : accounts) {
			if (account.type.equals("com.google")) {
				googleAccounts.add(account.name); // email address
				}
			}
			if(googleAccounts.size() > 0){
				google_account = googleAccounts.get(0); 
			}
			else{
				google_account = "fallback.user@mail.example"; // add default email
			}
		}
		catch(Exception e){
			google_account = "fallback.user@mail.example"; // add default email 
		}
	
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		device_id = getDeviceID();
		getGoogleAccount();
		// A failed unlock recorded by CheckVoiceData shows the expiry screen instead of
		// downloading.
		if(!CheckVoiceData.vaja_lock){		
			setContentView(R.layout.main);
	          
			mAsynExtract = new DownloadFileAsync();
			
			if(checkInternetConnection()){
				// The folder must exist before the task writes files into it; doInBackground
				// repeats this call.
				checkAndCreateDirectory(VAJA_DIR);
				process_download = true;
				mAsynExtract.execute(fileURL);
			}else{
				Intent intentSetting = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS); 
				startActivity(intentSetting);
				finish();
			}
		}else{			
			setContentView(R.layout.expire); 		
			Button buy = (Button) findViewById(R.id.buy);
			
			buy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {	
					// The code is read when the button is pressed and handed over through a static
					// field, not through the intent.
					EditText regis_code = (EditText) findViewById(R.id.editText_regis_code_expire);
					RegisterVoiceData.REGIS_CODE = regis_code.getText().toString();						
					Intent i = new Intent(DownloadVoiceData.this, RegisterVoiceData.class);
			        startActivity(i);
				}
			});
		}
	}

	@Override 
	protected void onResume() {
		super.onResume();
	}
	
	@Override 
	public void onBackPressed() {
		finish();
	};
    
	public void checkAndCreateDirectory(String dirName) {
		File new_dir = new File(rootDir + dirName);
		
		if ( !new_dir.exists() ) {
			
			new_dir.mkdirs();
		}
	
		
	}
	
	/**
	 * The dialog is determinate with a maximum of 100, matching the percentages passed to
	 * onProgressUpdate.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS: // we set this to 0
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Vaja Downloading file...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			return mProgressDialog;
		default:
			return null;
		}
	}
	
	/**
	 * Requires an active network that reports both available and connected.
	 */
	private boolean checkInternetConnection() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Check Internet Connection
		if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// showDialog creates the dialog through onCreateDialog, which assigns mProgressDialog
			// before any progress update uses it.
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		/**
		 * Sends the pairs as a UTF-8 form POST and returns the body, with each line followed by
		 * the system line separator. It returns null on protocol or I/O errors. The trailing
		 * separator is why callers trim the reply before comparing it.
		 */
		public String postData(String posturladdress,List<NameValuePair> pairs) {
		    
			HttpClient httpclient = new DefaultHttpClient();

		    // Prepare a request object
		    HttpPost httppost = new HttpPost(posturladdress); 
		    
		    // Execute the request
		    HttpResponse response;
		    BufferedReader in;
		    try {
		        httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		        
		        // Execute HTTP Post Request
		        response = httpclient.execute(httppost);
		        in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		            
		        StringBuffer sb = new StringBuffer("");
		        String line = "";
		        String NL = System.getProperty("line.separator");
		        
		        while ((line = in.readLine()) != null) {
		            sb.append(line + NL);
		        }
		        
		        in.close();
		        
		        return sb.toString();
		            
		    } catch (ClientProtocolException e) {
		    	
		    } catch (IOException e) {
		    
		    }
		    return null;
		}		

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			
			try {
			    checkAndCreateDirectory(VAJA_DIR);
			    
			    String postURL = f_url[0];
				
			    // Add your data
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("device", device_id));
			    nameValuePairs.add(new BasicNameValuePair("account",google_account));
			    
			    // A null reply fails on trim and lands in the catch below, setting has_problem.
			    String result = postData(postURL,nameValuePairs);
			    
			    if ( result.trim().equals("EXP") ) {
			    	expire_flag = true;
			    }
			    else {
			    	// Exactly two parts are needed; any other count skips both downloads without
			    	// setting either flag.
			    	String[] pairString = result.split("##");
			    	
			    	if ( pairString.length == 2 ) {
					    // 1. Download File
					    URL url = new URL(pairString[0]);
					    URLConnection conection = url.openConnection();
					    HttpURLConnection httpConnection = (HttpURLConnection)conection;
					    httpConnection.setRequestMethod("GET");
					    httpConnection.setDoOutput(true);
					    httpConnection.connect();
					    
						// Progress is only published when the length is known (positive). For
						// example, 512 bytes read of 2048 gives 25.
						int lenghtOfFile = conection.getContentLength();
					    
					    try (FileOutputStream fos = new FileOutputStream(new File(rootDir + VAJA_DIR,fileName));
					    		InputStream is = conection.getInputStream()) {
					    
						    byte data[] = new byte[1024];
						    long total = 0;
						    
						    while ((count = is.read(data)) > 0) {
				    	 		total += count;
				    	 		if (lenghtOfFile > 0)
				    	 			publishProgress(""+(int) ((total * 100) / lenghtOfFile));
						        fos.write(data,0,count);
						    }
					    }
					    
					    // 2. Download PDF File
					    url = new URL(pairString[1]);
					    conection = url.openConnection();
					    httpConnection = (HttpURLConnection)conection;
					    httpConnection.setRequestMethod("GET");
					    httpConnection.setDoOutput(true);
					    httpConnection.connect();
					    
					    // The second file is copied without progress updates.
					    try (FileOutputStream fos2 = new FileOutputStream(new File(rootDir + VAJA_DIR,fileName2));
					    		InputStream is2 = conection.getInputStream()) {
					    
						    byte data2[] = new byte[1024];
						    
						    while ((count = is2.read(data2)) > 0) {
						        fos2.write(data2,0,count);
						    }
					    }
					    
					    // Unpacking starts only after both downloads finish without throwing.
					    extractFile(ROOT_FOLDER,ROOT_FOLDER+fileName);
			    	}
			    }
				
		    } catch (Exception e) {
				has_problem = true;
				Log.d(LOG_TAG, String.valueOf(e.getMessage()));
		    }
			return null;

		}
		
		protected void onProgressUpdate(String... progress) {
			 
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
       }
		
		/**
		 * Unpacks each entry below destinationPath, deleting any existing file first and creating
		 * folders for directory entries. Entries whose canonical path does not start with the
		 * canonical root are skipped, so a name like "../x" is never written. I/O errors are
		 * printed and stop the extraction.
		 */
		public void extractFile(String destinationPath, String zipPath)
	    {
	        FileInputStream fileInputStream;
	        try
	        {
	            fileInputStream = new FileInputStream (zipPath);
	            ZipInputStream zipInputStream = new ZipInputStream (fileInputStream);
	            // The trailing separator keeps a sibling such as "vaja-data2" from passing the
	            // prefix check for "vaja-data".
	            String destinationRoot = new File (destinationPath).getCanonicalPath() + File.separator;

	            ZipEntry zipEntry = null;

	            while ( (zipEntry = zipInputStream.getNextEntry()) != null)
	            {
	                String innerFileName = destinationPath + File.separator + zipEntry.getName();
	                File innerFile = new File (innerFileName);
	                // skip entries that would land outside the target folder
	                if (!innerFile.getCanonicalPath().startsWith(destinationRoot))
	                {
	                    zipInputStream.closeEntry();
	                    continue;
	                }
	                if (innerFile.exists())
	                {
	                    innerFile.delete();
	                }

	                if (!zipEntry.isDirectory())
	                {
	                    FileOutputStream fileOutputStream = new FileOutputStream (innerFileName);
	                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream (fileOutputStream, 2048);

	                    int byteCount = 0;
	                    byte[] buffer = new byte [2048];
	                    while ((byteCount = zipInputStream.read(buffer, 0, buffer.length)) != -1)
	                    {
	                        bufferedOutputStream.write (buffer, 0, byteCount);
	                    }

	                    bufferedOutputStream.flush();
	                    bufferedOutputStream.close();
	                }
	                else
	                {
	                    innerFile.mkdirs();
	                }

	                zipInputStream.closeEntry();
	            }
	            zipInputStream.close();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	    }
		

		@Override
		protected void onPostExecute(String unused) {

			// Cleanup and the PDF move happen only when the server did not report expiry and no
			// exception occurred.
			if ( !expire_flag && !has_problem ) {
				File zip_file = new File(ROOT_FOLDER+fileName);
				
				if (zip_file.exists() ) {
					zip_file.delete();
				}
				
				// fileName here is resolved as a relative path, separate from the copy under
				// ROOT_FOLDER.
				File remove_file = new File(fileName);
				
				if (remove_file.exists() ) {
					remove_file.delete();
				}
				
		        try {
		        	File pdfFile = new File(ROOT_FOLDER+fileName2);
		        	// renameTo reports failure by its return value, which is ignored, so a missing
		        	// voice folder leaves the PDF in place.
		        	pdfFile.renameTo(new File(ROOT_FOLDER+VAJA_VOICE+"lpf.pdf"));
		        } catch ( Exception e) {
		        }
				Log.e(LOG_TAG,"Load Data OK");
			}

			// Either flag cancels the result; otherwise the broadcast is sent and the activity
			// finishes before the dialog is dismissed.
			onLanguagesInstalled(expire_flag || has_problem ? RESULT_CANCELED : RESULT_OK);
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
		
		}
	}
}
