/*
 * Asks for the OSC destination address and requests camera permission if it has not been granted.
 * The address is kept in this activity's private preferences under "oscIp" and is passed to
 * MainActivity as the "OSC_IP" extra when Start is pressed.
 */
package com.example.cagan.myapplication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SettingsActivity extends AppCompatActivity {

	/**
	 * Identifies this activity's camera-permission request.
	 */
	private static final int RECORD_REQUEST_CODE = 100;
	public static EditText ipSettingText;
	private Button startBut;

	private void launchActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("OSC_IP", ipSettingText.getText().toString());
		startActivity(intent);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA},
					RECORD_REQUEST_CODE);
		}


		ipSettingText = (EditText)findViewById(R.id.editTextIPSetting);

		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		String savedIp = pref.getString("oscIp","0.0.0.0");
		ipSettingText.setText(savedIp);

		startBut = (Button) findViewById(R.id.startButton);
		startBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// Saved before launch so the field is prefilled next time; apply writes
				// asynchronously.
				editor.putString("oscIp", ipSettingText.getText().toString());
				editor.apply();
				launchActivity();
			}
		});

	}
}
