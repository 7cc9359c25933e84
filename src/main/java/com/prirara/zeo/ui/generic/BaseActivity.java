package com.prirara.zeo.ui.generic;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the dialer's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
