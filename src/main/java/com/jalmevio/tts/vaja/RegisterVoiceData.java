/*
 * Registers the device and downloads voice data. On launch the activity builds a 15-character
 * device id and picks an account name. If a network is connected, it runs DownloadRegisFileAsync,
 * which posts device, account and REGIS_CODE to fileURL. The server replies with either one of
 * four error words or a URL, and from that URL a zip is saved into vaja-data with a progress bar.
 * Back on the UI thread the zip is extracted and removed, pdf.zip is moved into the voice folder,
 * and an alert reports the outcome. Its OK button broadcasts LANGUAGES_UPDATED on success and
 * closes the activity. Error_flag, Error_flag_ID and has_problem carry the outcome from the
 * background thread to the dialog.
 */
package com.jalmevio.tts.vaja;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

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
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class RegisterVoiceData extends Activity {

    public static final String LOG_TAG = "Vaja Data Dowloader"; 
    public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	public static final String BROADCAST_LANGUAGES_UPDATED = "com.jalmevio.tts.vaja.LANGUAGES_UPDATED";
		
    File rootDir = Environment.getExternalStorageDirectory();
    public String fileName = "vaja-data.zip";

    public String fileName2 = "pdf.zip";
    
    public String fileURL = "http://registration.example/android/limited.check.php";
    
    public String VAJA_DIR = "/vaja-data/";
    public String VAJA_VOICE = "/voice/thai-nok/";
    /**
     * Must stay below VAJA_DIR: field initializers run top to bottom, so declaring it earlier
     * would build a path ending in "null".
     */
    public String ROOT_FOLDER = rootDir+VAJA_DIR;
    private ProgressDialog mProgressDialog;
    //INI WebService    
	public static String device_id;
	/**
	 * Sent as the "code" form field and starts empty.
	 */
	public static String REGIS_CODE="";
	/**
	 * Set to true just before the task starts and never cleared in this class.
	 */
	public static boolean process_download = false;
	
	public String google_account = "";
	/**
	 * Zero or more means success. Server replies set -1 to -4, and any exception during post or
	 * download sets has_problem instead.
	 */
	public int Error_flag_ID = 0 ;
	public String Error_flag = "";
	public boolean has_problem = false; 
			
/**
 * Uses the telephony device id, or ANDROID_ID when that is null, then forces the length to 15.
 * Shorter ids are left-padded with '0', so "12345" becomes "000000000012345". Longer ids keep
 * their last 15 characters, so the 16-character "0123456789abcdef" becomes "123456789abcdef".
 */
public String getDeviceID(){
		
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
       
		String uid=tManager.getDeviceId();
        String uidResult = "";
        Log.d("RegisterVoiceData","DeviceId: "+uid);
        if (uid == null) {
            uid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("RegisterVoiceData","Android Id: "+uid);
        }
        if (uid.length() < 15){
        	// left-pad the id with zeros to 15 characters
        	int padding = 15-uid.length();
        	for(int i=0;i < padding;i++){
        		uid = "0" + uid;
        	}
        	uidResult = uid;
        } 
        else if (uid.length() > 15){
        	uidResult = uid.substring(uid.length()-15 ,uid.length());
        }
        else {
        	uidResult = uid;
        }
        return uidResult;
    }
    //END WebService
	private void onLanguagesInstalled(int result) {
		// Only RESULT_OK sends the broadcast, but the activity finishes in every case.
		switch(result){

			case RESULT_OK:
				sendBroadcast(new Intent(BROADCAST_LANGUAGES_UPDATED));
				break;	

		}

		
		finish();
	}
	
	/**
	 * Takes the first account of type "com.google". With no such account, or if listing accounts
	 * throws, it falls back to a fixed placeholder address.
	 */
	public void getGoogleAccount()
	{
		   AccountManager manager = AccountManager.get(RegisterVoiceData.this);
		   try {
		     List<String> possibleEmails = new ArrayList<String>();
		     Account[] accounts = manager.getAccounts();
		     for (Account account : accounts) {
		       if (account.type.equals("com.google")) {
		                possibleEmails.add(account.name);
		              }
		            }
		     if(possibleEmails.size()>0) google_account = possibleEmails.get(0);
		     else google_account = "nobody@mail.example";
		   } catch (Exception e) {
			   google_account = "nobody@mail.example";
		   }
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       	// Device id and account must be set before the task starts, because doInBackground reads
       	// both fields.
       	device_id=getDeviceID();
       	
       	getGoogleAccount();
       	
		setContentView(R.layout.main);
		
		 
        mAsynExtract = new DownloadRegisFileAsync();
        
	    // Without a connected network the task never runs; the user is sent to wireless settings
	    // and this activity closes.
	    if(checkInternetConnection()){
			checkAndCreateDirectory(VAJA_DIR);
			process_download = true;
	        mAsynExtract.execute(fileURL);
	    }
	    else{
	    	startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	    	finish();    	
	    }

    }

    @Override
    protected void onResume() {
    	super.onResume();
	
    }

    @Override
    public void onBackPressed() {
         finish();
    }
    
    /**
     * The path is relative to rootDir; mkdirs also creates missing parents, and a failure is not
     * reported.
     */
    public void checkAndCreateDirectory(String dirName){
        File new_dir = new File( rootDir + dirName );
        if( !new_dir.exists() ){
            new_dir.mkdirs();
        }
    }
    
    private DownloadRegisFileAsync mAsynExtract;
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 is a 0 to 100 progress bar driven by onProgressUpdate. Id 1 is the result alert,
        // whose OK button tests the same flags onPostExecute used.
        switch (id) {
        case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
        	
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Vaja Downloading file...");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
            return mProgressDialog;
            
        case 1:
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(Error_flag)
        	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	        	   onLanguagesInstalled(Error_flag_ID >= 0 && !has_problem ? RESULT_OK : RESULT_CANCELED);
        	           }
        	       });
        	builder.show();
            
            
            
        default:
            return null;
        }
    }

    /**
     * True only when active network info exists and reports both available and connected.
     */
    private boolean checkInternetConnection() {
		// get Connectivity Manager object to check connection
		ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
	
		// Check for network connections
		if ( conMgr.getActiveNetworkInfo() != null
		&& conMgr.getActiveNetworkInfo().isAvailable()
		&& conMgr.getActiveNetworkInfo().isConnected() ) {
			return true;
		} else {
			return false;
		}
	}
    /**
     * onPreExecute runs on the UI thread, so the progress dialog exists before doInBackground can
     * publish progress.
     */
    class DownloadRegisFileAsync extends AsyncTask<String, String, String> {
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
    	
    	//For checking
        public String postData(String url, List<NameValuePair> nameValuePairs) {
        	// Create a new HttpClient and Post Header
        	HttpClient httpclient = new DefaultHttpClient();
        	// Form-encodes the pairs as UTF-8 and returns the whole body, with each line followed
        	// by the platform line separator. Protocol or I/O errors return null. Callers trim the
        	// result, which drops the trailing separator.
        	HttpPost httppost =  new HttpPost(url);

        	try {
        		// Add your data
        		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
        		HTTP.UTF_8));

        		// Execute HTTP Post Request
        		HttpResponse response = httpclient.execute(httppost);

        		// Get hold of the response entity
        		HttpEntity entity = response.getEntity();

        		// Read the response line by line
        		InputStream instream = entity.getContent();
        		BufferedReader buffer =  new BufferedReader(new InputStreamReader(instream));

        					StringBuffer total = new StringBuffer("");
        					String NL = System.getProperty("line.separator");

        					String linefromwebsite;

        					
        		 			
        					while(  (linefromwebsite=buffer.readLine()) !=null){
        		 				total.append(linefromwebsite+NL);
        					 }
        					buffer.close();
        					
        					return total.toString();

        		}catch (ClientProtocolException e) {
        			return null;
        		} catch (IOException e) {
        			return null;
        		}
            }
    	//End for checking
        @Override
        protected String doInBackground(String... aurl) { 
            try {
                 int count;
				 
				 checkAndCreateDirectory(VAJA_DIR);         
				 try {
			            // Add your data
			            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			            nameValuePairs.add(new BasicNameValuePair("device", device_id));
			            nameValuePairs.add(new BasicNameValuePair("account", google_account));
			            
			            Log.i("RegisterVoiceData", REGIS_CODE);
			            nameValuePairs.add(new BasicNameValuePair("code", REGIS_CODE));

			            String result=postData(fileURL, nameValuePairs);
			            
			            Log.i("RegisterVoiceData", result.trim());
			            
			            // Only these four exact trimmed replies count as errors. Any other reply
			            // is treated as the download URL.
			            if(result.trim().equals("EXP")) {Error_flag_ID = -1; Error_flag = "Error: Expire.";}
			            else if(result.trim().equals("NotID")) {Error_flag_ID = -2 ; Error_flag = "Error: No ID on your device.";}
			            else if(result.trim().equals("NotFound")) {Error_flag_ID = -3 ; Error_flag = "Error: Not Found your register code.";}
			            else if(result.trim().equals("PermissionLPF")) {Error_flag_ID = -4; Error_flag = "Error: The problem on the server about permission" +
			            											"of file LPF.";
			            }
			            else{
				            // A reply that is not a valid URL throws here; the catch below then
				            // sets has_problem and the connection message.
				            URL u = new URL(result.trim());
				            HttpURLConnection c = (HttpURLConnection) u.openConnection();
				            c.setRequestMethod("GET");
				            c.setDoOutput(true);
				            c.connect();
		
				            // getContentLength returns -1 when the length is unknown, which
				            // disables progress updates.
				            int lenghtOfFile = c.getContentLength();
				            
				           	// The try-with-resources closes both the file and the connection
				           	// stream, even if the copy fails.
				           	try (FileOutputStream f = new FileOutputStream(new File(rootDir+VAJA_DIR,fileName));
					            		//Read String form output
					            		InputStream in = c.getInputStream()) {
					
					            //Read bytes to the Buffer until there is nothing more to read(-1).
					            byte[] buffer = new byte[1024];
					            
					            long total = 0;
					            
					            // For a 1,024,000-byte file, after 512,000 bytes this publishes
					            // "50". total is a long, so total*100 does not overflow on large
					            // files.
					            while ((count = in.read(buffer)) > 0) {
					                total += count;
					                if (lenghtOfFile > 0)
					                	publishProgress(""+(int)((total*100)/lenghtOfFile));
					            	f.write(buffer, 0, count);
					            }
				           	}
			            }
			            return null;          
				         
				        } catch (Exception e) {
				        	// Any failure in posting, parsing or downloading ends up here; either
				        	// way the task returns null and onPostExecute decides from the flags.
				        	has_problem = true;
				        	Error_flag = "Error: Can not connect to the server.";
				        	Log.d(LOG_TAG, String.valueOf(e.getMessage()));
				        }
				 

            } catch (Exception e) {
            	Log.d(LOG_TAG, String.valueOf(e.getMessage()));
            }
        
			return null;
        } 


        
        @Override
        protected void onProgressUpdate(String... progress) {
             // Values are whole percentages produced in doInBackground, so parseInt does not see a
             // decimal.
             mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        
        /**
         * Streams each zip entry to dir plus the entry name. Entries whose canonical path falls
         * outside dir, such as "../x", are skipped. An existing file is deleted before it is
         * rewritten, and directory entries are created with mkdirs. An IOException stops
         * extraction at the current entry and is only printed.
         */
        public void extractFile(String dir, String file) {

			try {
				FileInputStream fis = new FileInputStream(file);

				// Using this ZipInputStream to read the zip file
				ZipInputStream zipinputstream = new ZipInputStream(fis);

				// Retrieve the first file in the stream
				ZipEntry zipentry = zipinputstream.getNextEntry();
				
				String basePath = new File(dir).getCanonicalPath();
				

				// Iterate through the files in the stream
				while (zipentry != null) {

					String innerFileName = dir + File.separator
							+ zipentry.getName();

					File innerFile = new File(innerFileName);
										
					// closeEntry before getNextEntry skips the rest of the rejected entry's data.
					if (!isInsideDirectory(basePath, innerFile)) {
						zipinputstream.closeEntry();
						zipentry = zipinputstream.getNextEntry();
						continue;
					}
					
					if (innerFile.exists()) {
						innerFile.delete();
					}

					if (!zipentry.isDirectory()) {
						// Create the output stream to output the unzipped data
						FileOutputStream fileoutputstream = new FileOutputStream(
								innerFileName);

						final int BUFFER = 2048;

						BufferedOutputStream bufferedoutputstream = new BufferedOutputStream(fileoutputstream,BUFFER) ;
						
						int count = 0;

						byte data[] = new byte[BUFFER];

						// Write the data
						while ((count = zipinputstream.read(data, 0, BUFFER)) != -1) {
							bufferedoutputstream.write(data, 0, count);
						}

						bufferedoutputstream.flush();
						bufferedoutputstream.close();

					} else {
						// Create directory for this entry
						innerFile.mkdirs();
					}

					// Close the current entry
					zipinputstream.closeEntry();
					// Retrieve the next entry in the stream
					zipentry = zipinputstream.getNextEntry();

				}

				// Close the input stream
				zipinputstream.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

        /**
         * Compares canonical paths, so ".." and symlinks are resolved first. Appending the
         * separator stops a sibling such as "/x/vaja-data2" from matching a base of
         * "/x/vaja-data".
         */
        private boolean isInsideDirectory(String basePath, File file) throws IOException {
        	String path = file.getCanonicalPath();
        	return path.equals(basePath) || path.startsWith(basePath + File.separator);
        }

        @Override
        protected void onPostExecute(String unused) {
            Log.i("RegisterVoiceData", Error_flag);
            if (Error_flag_ID>=0 && !has_problem){
	            extractFile(ROOT_FOLDER,ROOT_FOLDER+fileName);
	            //EXTRACT ZIP FILE
	            
	            File zip = new File(ROOT_FOLDER+fileName);
	            
	            if(zip.exists()) zip.delete();
	            
	            // A bare file name resolves against the process working directory, not
	            // ROOT_FOLDER.
	            File rm = new File(fileName);
	            if(rm.exists()) rm.delete();
	
	            try{
		            File afile =new File(ROOT_FOLDER+fileName2);
		            File bfile =new File(ROOT_FOLDER+VAJA_VOICE+"lpf.pdf");
		
		            // renameTo reports failure by returning false rather than throwing, and that
		            // result is not checked here.
		            afile.renameTo(bfile);
		            
	            } catch(Exception e){
	            	
	            }
	           
	            // Replaces the empty message so the alert shows success text.
	            Error_flag = "Registation already.";
	        	}
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
            
            showDialog(1);
            
        }
    }

}
