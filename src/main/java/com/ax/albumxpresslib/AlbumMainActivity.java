/*
 * Shows an album file path passed in the starting intent and, when the add button is tapped,
 * starts a LongRunningRegistrationService with the typed access code and the user's name, email
 * and mobile. Those three come from the screen's fields when CommonUtils.IsShowRegistration is
 * set, and otherwise from the saved XML preferences. The service reports back through
 * LongRunningRegistrationServiceComplete. On success that method saves the registration to the
 * preferences and shows the path it got. On failure it shows the result description in a dialog
 * that leaves the screen open.
 */
package com.ax.albumxpresslib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.Properties;

/**
 * Shows the album file it was sent in "SendAlbumFileString" and adds an album by its access code.
 */
public class AlbumMainActivity extends Activity implements LongRunningRegistrationService.LongRunningRegistrationServiceHandler {

	/** The folder under CommonUtils.SDCardBasePath that holds one folder per added album. */
	public static final String ALBUM_BASE_FOLDER_NAME = "Albums";

	private TextView myTextViewAlbumFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_main);
		myTextViewAlbumFile = findViewById(R.id.textViewAlbumFile);
		// A missing extra gives null, which the TextView shows as empty text.
		myTextViewAlbumFile.setText(getIntent().getStringExtra("SendAlbumFileString"));
		// The registration fields are shown only when IsShowRegistration is set, and addAlbum
		// reads them under the same flag, so the two checks must stay in step.
		findViewById(R.id.layoutRegistration).setVisibility(CommonUtils.IsShowRegistration ? View.VISIBLE : View.GONE);
		findViewById(R.id.buttonAddAlbum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addAlbum();
			}
		});
	}

	private void addAlbum() {
		String name, email, mobile;
		if (CommonUtils.IsShowRegistration) {
			name = textOf(R.id.editTextName);
			email = textOf(R.id.editTextEmail);
			mobile = textOf(R.id.editTextMobile);
		} else {
			// Starts empty so that a failed load still yields the "" defaults below instead of
			// null values.
			Properties properties = new Properties();
			try {
				properties = CommonUtils.loadSettingPreferences(this);
			} catch (IOException e) {
				e.printStackTrace();
			}
			name = properties.getProperty("reg_name", "");
			email = properties.getProperty("reg_email", "");
			mobile = properties.getProperty("reg_mobile", "");
		}
		// The access code is always read from the screen, whichever branch filled the name, email
		// and mobile.
		new LongRunningRegistrationService(this, "Please wait, adding the album ....", name, email, mobile,
				textOf(R.id.editTextAccessCode), CommonUtils.PublisherId, ALBUM_BASE_FOLDER_NAME).execute();
	}

	private String textOf(int editTextId) {
		// Trimmed, so spaces typed around a value are not sent.
		return ((EditText) findViewById(editTextId)).getText().toString().trim();
	}

	@Override
	public void LongRunningRegistrationServiceComplete(boolean success, String name, String email, String mobile,
			String accessCode, boolean serviceException, String descResultCode, String detailsCode, String expiryDate,
			String completeSdCardPath, String photographerId, String httpBasePath) {
		if (success) {
			// Each call rereads and rewrites the whole preference file. Storing the values that
			// were sent lets a later add without the registration fields reuse them.
			CommonUtils.setSettingPreference(this, "registration", "true");
			CommonUtils.setSettingPreference(this, "reg_name", name);
			CommonUtils.setSettingPreference(this, "reg_email", email);
			CommonUtils.setSettingPreference(this, "reg_mobile", mobile);
			myTextViewAlbumFile.setText(completeSdCardPath);
		} else {
			// finishActivity is false, so OK only closes the dialog and the screen stays open for
			// another try.
			CommonUtils.showAlertDialogWithFinishActivity(this, descResultCode, CommonUtils.AlertTitle, false, 0, null);
		}
	}
}
