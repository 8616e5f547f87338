/*
 * Shows the about screen by inflating activity_about on creation; the activity keeps no state and
 * handles no input.
 */
package com.minolin.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The about screen.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
