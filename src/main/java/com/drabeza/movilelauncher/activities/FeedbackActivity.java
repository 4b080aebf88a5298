/*
 * Shows the feedback layout, logs the screen to analytics on each resume, and closes itself when
 * the toolbar navigation icon is tapped, with the activity acting as that icon's click listener.
 */
package com.drabeza.movilelauncher.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.drabeza.movilelauncher.util.Analytics;
import com.themeboxapp.launcher.R;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Analytics.logScreen("Feedback Screen");
    }

    @Override
    public void onClick(View v) {

        finish();
    }
}
