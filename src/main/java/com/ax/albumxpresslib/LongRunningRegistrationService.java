/*
 * Registers an album on the device by posting the user's details and an access code to the album
 * service in the background. It then downloads the album's project file, its cover image and
 * photographer data to external storage. The constructor takes a Context that must also implement
 * the nested handler interface, and onPreExecute, doInBackground, onProgressUpdate and
 * onPostExecute then run in AsyncTask order. doInBackground records its outcome in fields: the
 * message text, details code, file path, photographer id and HTTP base path. onPostExecute passes
 * all of these to the handler along with a success flag taken from the returned string, and an
 * optional progress dialog exists only when the info text is non-empty.
 */
package com.ax.albumxpresslib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

class LongRunningRegistrationService extends AsyncTask<String, String, String> {

	protected ProgressDialog progressDlg;
	protected Context ctx;

	/**
	 * Holds the user-facing outcome text. It stays "false" if the server answers with a status
	 * other than 200, becomes the response type on a handled reply, or becomes one of the numbered
	 * error messages.
	 */
	private String messageText = "false";
	private boolean myServiceException;
	private String myName = "";
	private String myMobile = "";
	private String myEmail = "";
	private String myDetailsCode = "";
	private String myExpiryDate = "";
	private String myAccessCode = "";
	private static Properties myPreferenceProperties;
	private File myFilePreference;
	String myInfo = "";
	String myAlbumBaseFolderName;
	String myCompleteFileSdCardPath;
	String myHttpBasePath;
	String myPhotographerId;
	String myPlugin;
	private LongRunningRegistrationServiceHandler handler;

	/**
	 * Implemented by the Context passed to the constructor; onPostExecute passes every result
	 * field to it in one call.
	 */
	public interface LongRunningRegistrationServiceHandler {
		public void LongRunningRegistrationServiceComplete(boolean success,
				String name, String email, String mobile, String accessCode,
				boolean serviceException, String descResultCode,
				String detailsCode, String expiryDate,
				String completeSdCardPath, String photographerId,
				String httpBasePath);
	}

	public LongRunningRegistrationService(Context ctx, String info,
			String name, String email, String mobile, String accessCode,
			String plugin, String albumBaseFolderName) {
		this.ctx = ctx;
		myInfo = info;
		// The dialog is built only for a non-empty info text, and every later use of progressDlg
		// repeats this check, so with an empty text no dialog is ever shown.
		if (!myInfo.isEmpty()) {
			this.progressDlg = new ProgressDialog(ctx,
					ProgressDialog.THEME_HOLO_DARK);
			this.progressDlg.setMessage(info);
			this.progressDlg.setIndeterminate(true);
			this.progressDlg.setCancelable(false);
		}
		myPlugin = plugin;
		myServiceException = false;
		myMobile = mobile;
		myEmail = email;
		myName = name;
		myAccessCode = accessCode;
		myAlbumBaseFolderName = albumBaseFolderName;
		// The cast throws ClassCastException at construction if the Context does not implement
		// LongRunningRegistrationServiceHandler.
		handler = (LongRunningRegistrationServiceHandler) ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!myInfo.isEmpty()) {
			progressDlg.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// Stays null unless the server returns HTTP 200. A null result skips parsing and ends in
		// return null, which onPostExecute treats as a service exception.
		String result = null;
		try {
			String urlString = ctx.getResources().getString(
					R.string.service_base_path)
					+ "/AxDevice.svc/Fetch";

			System.out.println("url:" + urlString);
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			// Allows 10 seconds to connect and 30 seconds per read before a timeout exception
			// reaches the catch below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestMethod("POST");

			String versionName = "0.0";
			// Falls back to "0.0" when the package lookup fails.
			try {
				versionName = ctx.getPackageManager().getPackageInfo(
						ctx.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}
			// Builds the request body by hand. JSONObject.quote wraps each value in quotes and
			// escapes characters such as quotes and backslashes, so user input cannot break the
			// JSON structure.
			String strDeviceInfo = "{ \"Mobile\": " + JSONObject.quote(myMobile)
					+ ",\"DeviceId\": " + JSONObject.quote(String.valueOf(CommonUtils.MId))
					+ ",\"Email\": " + JSONObject.quote(myEmail) + ",\"Name\": " + JSONObject.quote(myName)
					+ ",\"AccessCode\": " + JSONObject.quote(myAccessCode)
					+ ",\"Version\": " + JSONObject.quote(versionName)
					+ ",\"OS\": \"ADRICARDXPRESS" + "\",\"PluginId\": "+ JSONObject.quote(myPlugin) + "}";

			OutputStreamWriter osw = new OutputStreamWriter(
					conn.getOutputStream());
			osw.write(strDeviceInfo);
			osw.close();

			StringBuilder builder = new StringBuilder();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), "utf-8"))) {
					String line = null;
					// Rejoins the body line by line with a newline after each, so the text ends
					// with a trailing newline.
					while ((line = reader.readLine()) != null) {
						builder.append(line + "\n");
					}
				}
				result = builder.toString();
			}
			conn.disconnect();

		} catch (Exception e) {
			// Maps the failure type to a numbered message; returning null makes onPostExecute flag
			// a service exception.
			if (e instanceof UnknownHostException) {
				messageText = "8004 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, You may try again later.";
			} else if (e instanceof ConnectTimeoutException) {

				messageText = "8005 - Error : While establishing connection with the server, You may try again later.";
			} else if (e instanceof SocketTimeoutException) {

				messageText = "8006 - Error : While getting data from the server, You may try again later.";
			} else {

				messageText = "8007 - Error : Unable to communicate with the server due to unexpected reason, You may try again later.";
			}
			return null;
		}

		if (result != null) {
			try {
				publishProgress("Please wait, querying data from server .... ");
				try {
					// The service may answer with a single object or an array; a bare object {...}
					// becomes [{...}] so one loop handles both.
					if(!result.startsWith("[")){
						result = "["+result+"]";
					}
					JSONArray jArray = new JSONArray(result);

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject mainJsonObject = jArray.getJSONObject(i);
						JSONObject jResponseHeader = mainJsonObject
								.getJSONObject("ResponseHeader");
						String responseType = CommonUtils.getStringFromJson(jResponseHeader, "ResponseType", "");						
						myDetailsCode = CommonUtils.getStringFromJson(jResponseHeader, "ResponseCode", "");						
						// Only a response type of Success in any case, together with code "1",
						// starts the downloads. Code "2" and every other combination return the
						// response type at once.
						if (responseType.equalsIgnoreCase("Success") && myDetailsCode.equals("1")) {
							messageText = responseType;

							JSONObject jResponseDetail = mainJsonObject.getJSONObject("ResponseDetail");

							JSONObject jContent = jResponseDetail.getJSONObject("Content");
							String strCompleteFile = CommonUtils.getStringFromJson(jContent,"CompleteFile", "");	
							String strPreviewFile = CommonUtils.getStringFromJson(jContent,"PreviewImage", "");
							String strAlbumAcessCode = CommonUtils.getStringFromJson(jContent,"AccessCode", "");
							String strAlbumType = CommonUtils.getStringFromJson(jContent,"AlbumType", "");
							String albumBasePath = CommonUtils.SDCardBasePath+"/"+myAlbumBaseFolderName;
							// Private albums get the .xcomplete extension and are rewritten
							// encrypted below; all other types use .complete.
							String albumFileType = (strAlbumType.equals("Private"))?".xcomplete":".complete";
							// Checks the would-be file path before any folder is created. An
							// access code such as "../x" resolves outside the album base folder,
							// so the IOException lands in the 8003 catch.
							if (!isInsideFolder(albumBasePath, albumBasePath + "/" + strAlbumAcessCode + "/" + strAlbumAcessCode + albumFileType)) {
								throw new IOException("Invalid album access code");
							}
							
							//create base-accesscode folder
							CommonUtils.createExDirectory(strAlbumAcessCode, ctx,CommonUtils.SDCardBasePath+"/"+myAlbumBaseFolderName);

							//find http-base url
							URL url = new URL(strCompleteFile);
							File file = new File(url.getPath());
							String parentPath = file.getParent();
							URL baseUrl = new URL(url.getProtocol(),url.getHost(), url.getPort(), parentPath);
							myHttpBasePath = baseUrl.toString();

							//download complete & preview image file
							boolean downloadStatus;

							//get complete file
							myCompleteFileSdCardPath=CommonUtils.SDCardBasePath + "/" + myAlbumBaseFolderName+"/"+strAlbumAcessCode + "/" + strAlbumAcessCode + albumFileType;
							if (!new File(myCompleteFileSdCardPath).exists()){
								downloadStatus = CommonUtils.downloadFile(strCompleteFile,myCompleteFileSdCardPath);
								
								//Transaction for Private Album
								if(strAlbumType.equals("Private"))
								{
									// Runs before downloadStatus is checked. A failure here
									// deletes the unencrypted file and reports 8002.
									String record= CommonUtils.readFile(myCompleteFileSdCardPath);
									
									try{
										// Adds AlbumType to the downloaded JSON, then overwrites
										// the plain file at the same path with the encrypted text.
										JSONObject jAlbumObject = new JSONObject(record);
										CommonUtils.putStringToJson(jAlbumObject, "AlbumType", strAlbumType);
										CommonUtils.writeFileToSDCard (CommonUtils.getEncryptedKeyAndData(jAlbumObject.toString()),myCompleteFileSdCardPath);
									}
									catch(Exception ex){
										ex.printStackTrace();
										new File(myCompleteFileSdCardPath).delete();
										downloadStatus = false;
									}
								}
								
								if (downloadStatus){
									//get album cover preview file
									File filePreviewFile = new File(strPreviewFile);
									// The cover is saved under the last segment of its URL, so
									// .../img/cover.jpg becomes cover.jpg inside the album folder.
									String sdcardPreviewfileString = CommonUtils.SDCardBasePath + "/" + myAlbumBaseFolderName+"/"+strAlbumAcessCode  + "/" + filePreviewFile.getName();
									downloadStatus = CommonUtils.downloadFile(strPreviewFile,sdcardPreviewfileString);
									if (downloadStatus){
										
										//get Photographer detail
										JSONObject jPhotographer = jResponseDetail.getJSONObject("Photographer");										
										myPhotographerId = CommonUtils.getStringFromJson(jPhotographer, "PhotographerId", "");
										String photographerBasePath = CommonUtils.SDCardBasePath+"/Photographer";
										// Applies the same containment check to the photographer
										// id, against the Photographer folder.
										if (!isInsideFolder(photographerBasePath, photographerBasePath + "/" + myPhotographerId + "/" + myPhotographerId + ".json")) {
											throw new IOException("Invalid photographer id");
										}
										//create Photographer folder
										CommonUtils.createExDirectory(myPhotographerId, ctx,CommonUtils.SDCardBasePath+"/Photographer");
										
										//Get Photographer preview image
										String strPhotographerPreviewFile  = CommonUtils.getStringFromJson(jPhotographer, "PhotoPreview", "");
										filePreviewFile = new File(strPhotographerPreviewFile );
										// The result of this download does not change the outcome:
										// the photographer JSON is written and messageText is
										// returned either way.
										downloadStatus = CommonUtils.downloadFile(strPhotographerPreviewFile,CommonUtils.SDCardBasePath + "/Photographer/" + myPhotographerId+"/"+ filePreviewFile.getName());
										
										//Write Photographer json file
										String fileSDCardPPath=CommonUtils.SDCardBasePath + "/Photographer/" + myPhotographerId+"/"+myPhotographerId+".json";
										CommonUtils.writeFileToSDCard(jPhotographer.toString(),fileSDCardPPath);										
										
										// messageText holds the server's response type here, which
										// onPostExecute compares to Success ignoring case.
										return messageText;
									}else{
										messageText = "8001 - Error : Downloading album cover file.";
										myDetailsCode = "11";
									}
								}else{
									myDetailsCode = "11";
									messageText = "8002 - Error : Downloading album project file.";
								}
							}else{
								myDetailsCode = "11";
								// The 8009 text names the access code the user entered, not the
								// one from the reply. Each failure branch sets code "11" without
								// returning, so the loop moves on; after the last element the
								// method returns null and onPostExecute reports a service
								// exception with this message.
								messageText = "8009 - Error : Album configuration file of '"+ myAccessCode + "' already exists in your list. ";
							}
						}	
						else if(myDetailsCode.equals("2")){
							messageText = responseType;
							return messageText;
						}
						else {
							messageText = responseType;
							return messageText;
						}
					}
				}

				catch (Exception e) {
					// Any JSON, URL, file or download failure inside the loop lands here, after
					// which the method returns null.
					messageText = "8003 - Error : While getting data from server.";
					e.printStackTrace();
				}
			} catch (Exception e) {
				if (e instanceof UnknownHostException) {
					messageText = "8004 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, You may try again later.";
				} else if (e instanceof ConnectTimeoutException) {
					messageText = "8005 - Error : While establishing connection with the server, You may try again later.";
				} else if (e instanceof SocketTimeoutException) {
					messageText = "8006 - Error : While getting data from the server, You may try again later.";
				} else {
					messageText = "8007 - Error : Unable to communicate with the server due to unexpected reason, You may try again later.";
				}
				return result;
			}
		}
		return null;
	}

	private static boolean isInsideFolder(String baseFolder, String path) throws IOException {
		String base = new File(baseFolder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// Compares canonical paths, which resolve .. and symbolic links; the appended separator
		// keeps base /sd/Album from accepting /sd/AlbumX/file.
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if (!myInfo.isEmpty()) {
			// Only the first published string is shown.
			progressDlg.setMessage(values[0]);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (!myInfo.isEmpty()) {
			progressDlg.dismiss();
		}

		// Success requires a non-null result equal to Success in any case. Only null marks a
		// service exception, so a non-success reply with text counts as a normal response.
		boolean res = ((result != null) && (result
				.equalsIgnoreCase("Success")));
		if (result == null) {
			myServiceException = true;
		}
		handler.LongRunningRegistrationServiceComplete(res, myName, myEmail,
				myMobile, myAccessCode, myServiceException, messageText,
				myDetailsCode, myExpiryDate, myCompleteFileSdCardPath, myPhotographerId, myHttpBasePath);
	}
}
