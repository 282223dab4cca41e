/*
 * Checks the settings screen under Robolectric. On opening, it shows a default address and asks
 * for the camera permission with request code 100. Start hands the typed address to MainActivity
 * as the OSC_IP extra and keeps it for the next opening.
 */
package com.example.cagan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void opensWithDefaultAddressAndAsksForTheCamera() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        assertEquals("0.0.0.0", ((EditText) activity.findViewById(R.id.editTextIPSetting)).getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
    }

    @Test
    public void startSavesTheAddressAndOpensTheTrackingScreen() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ((EditText) activity.findViewById(R.id.editTextIPSetting)).setText("127.0.0.1");

        activity.findViewById(R.id.startButton).performClick();

        // getNextStartedActivity returns the recorded intent; Robolectric does not launch
        // MainActivity from it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1", started.getStringExtra("OSC_IP"));
        SettingsActivity reopened = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("127.0.0.1", ((EditText) reopened.findViewById(R.id.editTextIPSetting)).getText().toString());
    }
}
