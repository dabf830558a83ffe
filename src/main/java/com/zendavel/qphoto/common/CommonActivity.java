package com.zendavel.qphoto.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the pages that set up their own layout in onCreate.
 */
public class CommonActivity extends AppCompatActivity {
}
