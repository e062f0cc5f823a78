package com.bravano.vvportal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry: opens the home screen that the application picks for its mode.
 */
public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        VVPApplication.instance.resolveHomeIntent(intent);
        startActivity(intent);
        finish();
    }
}
