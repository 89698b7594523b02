/*
 * Runs the launch screen: it fills the shared CommonUtils settings, shows the app version and a
 * splash image chosen by orientation, and asks for phone-state, contacts and storage permissions.
 * Once they are held, callAfterPermission starts LongRunningSplash to create folders and clear the
 * image cache; when that finishes, AlbumMainActivity opens with the URI string from the launching
 * intent. At the same time a background task registers with Google Cloud Messaging and posts the
 * id, plus the stored registration name, email and mobile, to a web service. The id is saved in
 * shared preferences when the service answers Success. The user's permission answer arrives in
 * onRequestPermissionsResult under request code 124, which resumes the same path.
 */
package com.valviria.newax.orangepeek;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ax.albumxpresslib.AlbumMainActivity;
import com.ax.albumxpresslib.CommonUtils;
import com.ax.albumxpresslib.ImageLoader;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * myBackClicked and myFilePath are shared between this activity's callbacks and LongRunningSplash,
 * which reads them when its work ends.
 */
public class SplashScreen extends Activity {

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 1000;
    /**
     * Log tag used when storeRegistrationId records the app version it saves.
     */
    static final String TAG = "OrangePeek Notification";
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    boolean button_click = false;
    String setting = "false";
    String root_sd= "";
    boolean myBackClicked=false;
    JSONObject myAssetsStructureObject=null;

    ProgressBar myProgressBar;
    TextView myTextViewLoaderSplash;

    /**
     * Both are reassigned on every sendRegistrationIdToBackend call, so nothing loaded earlier
     * carries over; the properties object is static, so every instance of this activity shares it.
     */
    private File myFilePreference;
    private static Properties myPreferenceProperties;


    /**
     * Set by the GCM register call on the background thread and read by
     * sendRegistrationIdToBackend on that same thread.
     */
    String regid;

    /**
     * The defaults of 1 and an empty path stay in place when the package lookup or the intent data
     * is unavailable; they are passed on to LongRunningSplash and to AlbumMainActivity
     * respectively.
     */
    int versionCode=1;
    String myFilePath="";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Below Android O the screen is locked to portrait; from O on the orientation is left
        // free, which is why the image choice below and onConfigurationChanged track it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        myProgressBar=findViewById(R.id.progressBar4);
        myProgressBar.setIndeterminate(true);

        myTextViewLoaderSplash=findViewById(R.id.textViewLoaderSplash);

        root_sd=Environment.getExternalStorageDirectory().toString();

        // These static settings are written first, so every CommonUtils call made afterwards from
        // this activity, starting with clearApplicationData, runs with them in place.
        CommonUtils.AppFolderName="OrangePeek";
        CommonUtils.AdobeClientId = "";
        CommonUtils.AdobeSecretKey = "";
        CommonUtils.AlertTitle = "Orange Peek";
        CommonUtils.PreferenceFileName = "OrangePeekPreference.xml";
        CommonUtils.PublisherId = "-22336";
        CommonUtils.IsOEM = true;
        CommonUtils.IsShowRegistration = false;
        CommonUtils.IsShowOrder = true;

        //clearing App data for this app
        CommonUtils.clearApplicationData();

        // Getting and displaying version code and name
        String verName="0.0";
        // If the package lookup fails, the label shows "0.0" and versionCode keeps 1.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verName = pInfo.versionName;
            versionCode=pInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView)findViewById(R.id.textViewSplashVersion)).setText(verName);

        //get intent data to get file to display
        try{
            // A launch without a data URI makes getData return null, so toString throws; the catch
            // leaves myFilePath empty, and that empty string is what AlbumMainActivity receives.
            Intent unprocessedIntent = this.getIntent();
            Uri data = unprocessedIntent.getData();
            myFilePath=data.toString();
        }catch (Exception e){e.printStackTrace();}

        //set image of landscape or portrait based on orientation
        ImageView myImageView=findViewById(R.id.imageViewSplashScreen);
        // Stored in the shared CommonUtils field, which onConfigurationChanged keeps current after
        // each rotation.
        CommonUtils.Orientation=this.getResources().getConfiguration().orientation;
        // Any other value, including undefined, uses the portrait image.
        if(CommonUtils.Orientation==Configuration.ORIENTATION_LANDSCAPE){
            myImageView.setImageResource(R.drawable.splash_landscap);
        }else{
            myImageView.setImageResource(R.drawable.splash);
        }

    // Either runs callAfterPermission at once, when every checked permission is already held, or
    // waits for the user's answer in onRequestPermissionsResult.
    askMarshmallowPermissions();
    }


    /**
     * Runs the blocking GCM registration off the main thread, then posts to the backend from the
     * same worker; if register throws IOException, the backend is not contacted and only the
     * message string records the error.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    regid = GoogleCloudMessaging.getInstance(getApplicationContext()).register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    sendRegistrationIdToBackend();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                    return msg;
                }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Called only from the worker thread in registerInBackground, since it opens a network
     * connection and blocks on the response; the timeouts are 10 s to connect and 30 s to read.
     */
    private void sendRegistrationIdToBackend() {
        try {
            String path = getResources().getString(R.string.service_base_path) + "/GCM_Device_Notification.svc/RegisterDevice";

            System.out.println("url:" + path);
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestMethod("POST");

            String myName = "";
            String myEmail = "";
            String myMobile = "";

            //get properties from preference
            myFilePreference = this.getFileStreamPath(CommonUtils.PreferenceFileName);
            myPreferenceProperties = new Properties();
            if (myFilePreference.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(myFilePreference);
                    myPreferenceProperties.loadFromXML(fis);
                    fis.close();

                    myName = myPreferenceProperties.getProperty("reg_name", "");
                    myEmail = myPreferenceProperties.getProperty("reg_email", "");
                    myMobile = myPreferenceProperties.getProperty("reg_mobile", "");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // user-entered values are quoted/escaped so they cannot break the JSON
            String jsonInputString = "{ \"RegId\": \"" + regid + "\",\"DeviceId\": \"" + CommonUtils.MId + "\",\"DeviceOS\": \"ADRICARDXPRESS\",\"Mobile\": " + JSONObject.quote(myMobile) + ",\"Email\": " + JSONObject.quote(myEmail) + ",\"Name\": " + JSONObject.quote(myName) + ",\"PluginId\": \"ZD\"}";

            //Write
            OutputStream os = conn.getOutputStream();
            // Closing the writer finishes the request body; getResponseCode below then blocks
            // until the server answers.
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(jsonInputString);
            osw.close();

            String responseJson = null;
            StringBuilder sb = new StringBuilder();
            // Any status other than 200 leaves responseJson null, so nothing is parsed and no id
            // is stored.
            int HttpResult = conn.getResponseCode();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                }

                responseJson = sb.toString();
            }
            conn.disconnect();

            //Parse response
            if (responseJson != null) {

                try {
                    // The service may answer with one object or an array; wrapping a bare object,
                    // so that {"ResponseHeader":{"ResponseType":"Success"}} becomes [{...}], lets
                    // the single loop below handle both shapes.
                    if (!responseJson.startsWith("[")) {
                        responseJson = "[" + responseJson + "]";
                    }

                    JSONArray jsonArrayWholeResponseNew = new JSONArray(responseJson);

                    //fetching Response Headers
                    String myResponseType = "";
                    for (int i = 0; i < jsonArrayWholeResponseNew.length(); i++) {
                        // Each element must carry ResponseHeader.ResponseType; a missing key
                        // throws, and the catch below ends the loop, so later elements are not
                        // checked. The match ignores case, and every Success element stores the id
                        // again.
                        myResponseType = jsonArrayWholeResponseNew.getJSONObject(i).getJSONObject("ResponseHeader").getString("ResponseType");

                        if (myResponseType.equalsIgnoreCase("Success")) {
                            storeRegistrationId(this, regid);
                        } else if (myResponseType.equalsIgnoreCase("Fail")) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception ex2){
            if (ex2 instanceof UnknownHostException) {
                // no network: ignore silently
            } else {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Saves the id with the current app version under the keys registration_id and appVersion;
     * commit writes synchronously, which blocks only the worker thread that calls this.
     */
    private void storeRegistrationId(Context context, String myGcmRegId) {
        SharedPreferences prefs = CommonUtils.getGcmPreferences(context, "gcmNotificationName");
        int appVersion = CommonUtils.getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", myGcmRegId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Entered only once every requested permission is held, either directly from
     * askMarshmallowPermissions or from onRequestPermissionsResult. The folder is created and the
     * common variables set before either background task starts, so the registration payload reads
     * CommonUtils.MId after setCommonVariables has run.
     */
    private void callAfterPermission(){

        CommonUtils.createExDirectory(CommonUtils.AppFolderName, this, root_sd);
        // get all common variables like device ID, lattitude/longitude etc.
        CommonUtils.setCommonVariables(this);

        if(!CommonUtils.IsOEM) {
            // Check device for Play Services APK.
            checkPlayServices();
        }

        // root_sd is the base path for createRequiredFolders.
        new LongRunningSplash(SplashScreen.this, versionCode, root_sd).execute();
        // Runs after LongRunningSplash, so the splash does not wait on the network.
        registerInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just at creation, and only when IsOEM is
        // false.
        if(!CommonUtils.IsOEM) {
            checkPlayServices();
        }
    }

    // Play Services check is disabled; always reports the device as supported.
    private boolean checkPlayServices() {
        return true;
    }

    /**
     * Inner class, so it reaches SplashScreen's myBackClicked and callNextActivity directly; ctx
     * is the activity itself, passed in by callAfterPermission.
     */
    public class LongRunningSplash extends AsyncTask<String, String, String> {

        protected Context ctx;
        private String myAppFolderPath;
        private int myVersionCode=1;

        public LongRunningSplash(Context ctx, int myVersionCode, String appFolderPath) {
            this.ctx = ctx;
            this.myVersionCode=myVersionCode;
            myAppFolderPath=appFolderPath;
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            //create required folders
            CommonUtils.createRequiredFolders(ctx, myAppFolderPath);

            // The loader is built here just so clearCache can empty the AppFolderName/cacheSdCard
            // cache folder at each launch.
            ImageLoader imgLoader = new ImageLoader(getApplicationContext(), 0, 700, R.drawable.damaged_image, CommonUtils.AppFolderName + "/cacheSdCard");
            imgLoader.clearCache();

            // Returns "true" after the folder and cache steps; onPostExecute treats any result
            // other than "false" as success.
            return  "true";
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, as onBackPressed does, so the myBackClicked check sees any
            // back press made before the task finished.
            if (result.equals("false")) {
                Toast.makeText(this.ctx, "6001 - Error : Unable to load app file, please try again or restoring / reinstall app.", Toast.LENGTH_LONG).show();
            } else if (!myBackClicked) {
                callNextActivity();
            }
        }
    }

    /**
     * Each addPermission call adds the permission to permissionsList when it is not held; its
     * readable name is collected only when addPermission also returns false, meaning no rationale
     * is due.
     */
    private void askMarshmallowPermissions(){
        final List<String> permissionsList = new ArrayList<String>();

        String message = "";
        List<String> permissionsWithHumanReadableName = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsWithHumanReadableName.add("Get Phone Status");

        if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
            permissionsWithHumanReadableName.add("Read Contacts");

        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsWithHumanReadableName.add("Write to storage");

        if(permissionsList.size() > 0){
            if(permissionsWithHumanReadableName.size() > 0){
                // string message a sentence using the modified permissions list
                message = "You need to grant access to " + permissionsWithHumanReadableName.get(0);
                for(int i = 1; i < permissionsWithHumanReadableName.size(); i++)
                    message = message + ", " + permissionsWithHumanReadableName.get(i);
                // OK sends the request with code 124; when permissions are missing but none of
                // them is named in the message, the request goes out directly without this dialog.
                showMessageOKCancel(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SplashScreen.this,
                                        permissionsList.toArray(new String[permissionsList.size()]),
                                        124);
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 124);
            }
        }else{
            callAfterPermission();
        }

    }

    // adds the permission to the list if it is not granted; returns false when no rationale should be shown for it
    private boolean addPermission(List<String> permissionsList, String permission) {
        // A held permission is not added and returns true, so permissions already granted are
        // never requested again.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    // method to allow / deny permission if already not permitted dialogue box to be shown
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // Not cancelable, so back cannot dismiss it; the user must pick OK, which sends the
        // request, or Cancel, which shows the CommonUtils alert with the restart message.
        new AlertDialog.Builder(SplashScreen.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtils.showAlertDialogWithFinishActivity(SplashScreen.this, "Please grant all required permissions to continue running the app. Please restart the app and allow permissions.", CommonUtils.AlertTitle, true, -5, null);
                    }
                })
                .create()
                .show();
    }

    ///// Requesting permission result starts
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Code 124 matches both request calls in askMarshmallowPermissions; any other code goes to
        // the default handler.
        switch (requestCode) {      case 124:
            // Initialize the map with all permissions as granted
            Map<String, Integer> perms = new HashMap<String, Integer>();
            // Entries absent from the system's answer keep the granted value and so do not block
            // the check; this covers READ_EXTERNAL_STORAGE, CALL_PHONE and WRITE_CONTACTS, which
            // are never requested here. An empty answer leaves all six granted.
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
            // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for DENIED PERMISSIONs
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        + perms.get(Manifest.permission.READ_EXTERNAL_STORAGE)
                        + perms.get(Manifest.permission.READ_PHONE_STATE)
                        + perms.get(Manifest.permission.CALL_PHONE)
                        + perms.get(Manifest.permission.READ_CONTACTS)
                        + perms.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    // All Permission GRANTED
                    callAfterPermission();
                } else {
                    // Reached when the six values do not sum to zero: PERMISSION_GRANTED is 0 and
                    // PERMISSION_DENIED is -1, so one denial gives -1, two give -2, and any denial
                    // lands here.
                    CommonUtils.showAlertDialogWithFinishActivity(this, "Please grant all required permissions to continue running the app. Please restart the app and allow permissions.", CommonUtils.AlertTitle, true, -5, null);
                }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    }
    ///// Requesting permission result ends

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag is set after super.onBackPressed(), which has already started finishing this
        // activity; LongRunningSplash then opens no next activity.
        myBackClicked = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the shared orientation value is updated; the splash image chosen in onCreate is not
        // swapped here.
        super.onConfigurationChanged(newConfig);

        //Checks the orientation of the screen
        CommonUtils.Orientation=newConfig.orientation;
    }

    /**
     * finish removes the splash from the back stack, so back from AlbumMainActivity does not
     * return here; the extra carries the intent URI string, or an empty string when there was
     * none.
     */
    void callNextActivity(){
        Intent startAlbumMainActivity = new Intent(this, AlbumMainActivity.class);
        startAlbumMainActivity.putExtra("SendAlbumFileString", myFilePath);
        startActivity(startAlbumMainActivity);
        finish();
    }

}
