package com.ax.albumxpresslib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings and helpers shared by the album library and the app that carries it.
 */
public class CommonUtils {

	public static String AppFolderName = "";
	public static String AdobeClientId = "";
	public static String AdobeSecretKey = "";
	// A push can start the process without the splash, so these two start usable.
	public static String AlertTitle = "Orange Peek";
	public static String PreferenceFileName = "OrangePeekPreference.xml";
	public static String PublisherId = "";
	public static String MId = "";
	public static String SDCardBasePath = "";
	public static boolean IsOEM;
	public static boolean IsShowRegistration;
	public static boolean IsShowOrder;
	public static int Orientation;

	/** The folder where downloadFile stages its downloads. */
	private static File tempFolder() {
		return new File(Environment.getExternalStorageDirectory(), AppFolderName + "/temp");
	}

	/** Deletes what an interrupted download of an earlier run left in the temp folder. */
	public static void clearApplicationData() {
		deleteFilesIn(tempFolder());
	}

	static void deleteFilesIn(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	public static void createExDirectory(String folderName, Context context, String basePath) {
		new File(basePath, folderName).mkdirs();
	}

	/** Sets MId to the device id, or to ANDROID_ID where the telephony service gives none. */
	public static void setCommonVariables(Context context) {
		String deviceId = null;
		try {
			deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			// Android 10 and later keep the device id from apps
		}
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		MId = deviceId;
	}

	public static void createRequiredFolders(Context context, String basePath) {
		SDCardBasePath = basePath + "/" + AppFolderName;
		new File(SDCardBasePath, "Photographer").mkdirs();
	}

	public static SharedPreferences getGcmPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	public static void showAlertDialogWithFinishActivity(final Activity activity, String message, String title,
			final boolean finishActivity, final int resultCode, final Intent resultData) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finishActivity) {
							activity.setResult(resultCode, resultData);
							activity.finish();
						}
					}
				})
				.create()
				.show();
	}

	/** The XML properties file PreferenceFileName in the app's private files; empty when missing. */
	static Properties loadSettingPreferences(Context context) throws IOException {
		File filePreference = context.getFileStreamPath(PreferenceFileName);
		Properties properties = new Properties();
		if (filePreference.exists()) {
			try (FileInputStream fis = new FileInputStream(filePreference)) {
				properties.loadFromXML(fis);
			}
		}
		return properties;
	}

	/** Sets one key of the XML properties file PreferenceFileName; an unreadable file is left as it is. */
	public static void setSettingPreference(Context context, String key, String value) {
		try {
			Properties properties = loadSettingPreferences(context);
			properties.setProperty(key, value);
			try (FileOutputStream fos = new FileOutputStream(context.getFileStreamPath(PreferenceFileName))) {
				properties.storeToXML(fos, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getStringFromJson(JSONObject json, String key, String fallback) {
		return json.optString(key, fallback);
	}

	public static void putStringToJson(JSONObject json, String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches url into the temp folder and moves it to path once it is complete. Returns false on
	 * any status but 200 or on an error.
	 */
	public static boolean downloadFile(String url, String path) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			File target = new File(path);
			File staged = new File(tempFolder(), target.getName());
			staged.getParentFile().mkdirs();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(staged)) {
				copy(in, out);
			}
			return staged.renameTo(target);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
	}

	/** The file's UTF-8 text, or "" when it can't be read. */
	public static String readFile(String path) {
		try (FileInputStream in = new FileInputStream(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void writeFileToSDCard(String text, String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/**
	 * Encrypts text with AES-128/CBC under a key made for this call. Returns Base64 of the key
	 * (16 bytes), the IV (16 bytes) and the encrypted data, so that the album's reader can restore it.
	 */
	public static String getEncryptedKeyAndData(String text) throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		SecretKey key = generator.generateKey();
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(key.getEncoded());
		out.write(iv);
		out.write(cipher.doFinal(text.getBytes("UTF-8")));
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
