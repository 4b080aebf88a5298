/*
 * Support menu screen. The title shows the app name with its version, and onClickItem routes taps
 * on the help, about, feedback and terms labels. Help, about and terms open WebViewActivity with a
 * page title and URL from string resources, while feedback starts FeedbackActivity.
 */
package com.drabeza.movilelauncher.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util.Log2;
import com.themeboxapp.launcher.R;

public class SupportFeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_feedback);

        TextView title = (TextView) findViewById(R.id.txt_name_version);
        final String appName = getString(R.string.app_name);
        
        try {
            // Looks up this app's own package with no flags, only to read versionName.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            title.setText(getString(R.string.name_version, appName, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Log2.logDebug("Own package name not found!!!");
            title.setText(appName);
        }
    }
    
    @Override protected void onResume() {
    	super.onResume();
    	Analytics.logScreen("Support and Feedback Screen");
    }

    /**
     * Sets pageTitle and url for the web pages, or starts FeedbackActivity directly. Feedback
     * leaves pageTitle null, so no web view follows, and an unknown view ID does nothing.
     */
    public void onClickItem(View v) {

        String pageTitle = null;
        String url = null;
        switch (v.getId()) {

            case R.id.label_help:
                Analytics.logEvent("Open help and support");
                pageTitle = getString(R.string.label_help_support);
                url = (getString(R.string.url_help_support));
                break;

            case R.id.label_about:
                pageTitle = getString(R.string.label_about);
                url = (getString(R.string.url_about));
                break;

            case R.id.label_feedback:
                Analytics.logEvent("Open feedback");
                Intent feedbackIntent = new Intent(SupportFeedbackActivity.this, FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;

            case R.id.label_terms:
                pageTitle = getString(R.string.label_terms_conditions);
                url = (getString(R.string.url_terms));
                break;
        }

        // A non-null title means a web page case matched; title and URL go to WebViewActivity as
        // extras.
        if (pageTitle != null) {
            Intent intent = new Intent(SupportFeedbackActivity.this, WebViewActivity.class);
            intent.putExtra("com.drabeza.movilelauncher.EXTRA_TITLE", pageTitle);
            intent.putExtra("com.drabeza.movilelauncher.EXTRA_URL", url);
            startActivity(intent);
        }
    }
}
