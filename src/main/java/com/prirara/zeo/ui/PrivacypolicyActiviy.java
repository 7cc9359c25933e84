package com.prirara.zeo.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;

/**
 * The drawer's privacy policy: a text saying what the app keeps on the device.
 */
public class PrivacypolicyActiviy extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacypolicy);
    }
}
