package com.fenrenix.app.gui.splash_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenrenix.app.gui.main_activity.MainActivity;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Go back to the running MainActivity rather than stacking a new one
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
