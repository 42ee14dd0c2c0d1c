/*
 * Shows the about screen by putting the app name and the build's version name, joined by one
 * space, into txtAbout.
 */
package ru.alrania.caucasusradios.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.alrania.caucasusradios.BuildConfig;
import ru.alrania.caucasusradios.R;

/**
 * About screen: app name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView txtAbout = findViewById(R.id.txtAbout);
        txtAbout.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
    }
}
