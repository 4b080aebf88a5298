/*
 * Hosts the onboarding screens. On Lollipop and later the layout extends behind the system bars. A
 * pending blurred bitmap from LauncherStartupState, if any, becomes a tinted background. One of
 * three fragments is placed in on_boarding_layout according to the ON_BOARDING_FRAGMENT_KEY extra,
 * with the welcome fragment as the default. onStart and onStop bracket an analytics session.
 */
package com.drabeza.movilelauncher.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.fragments.FolderOrganizingFragment;
import com.drabeza.movilelauncher.fragments.SuggestDefaultLauncherFragment;
import com.drabeza.movilelauncher.fragments.WelcomeFragment;
import com.drabeza.movilelauncher.loader.LauncherStartupState;
import com.themeboxapp.launcher.R;

public class OnBoardingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These flags let the content draw behind the status and navigation bars while keeping
            // a stable layout size.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        FrameLayout bgLayout = (FrameLayout) findViewById(R.id.bg_on_boarding_layout);

        LauncherStartupState startupState = LauncherStartupState.getInstance();
        Bitmap blurBitmap = startupState.getPendingBitmap();

        // With no pending bitmap, the layout keeps its own background and no tint layer is added.
        if (blurBitmap != null) {
            // A translucent color from resources is drawn as the foreground, over the blurred
            // bitmap set as the background.
            int colorLayer = ContextCompat.getColor(this, R.color.blur_background_alpha);
            ColorDrawable colorDrawable = new ColorDrawable(colorLayer);
            bgLayout.setForeground(colorDrawable);
            BitmapDrawable bitmapDrawable =
                    new BitmapDrawable(getResources(), blurBitmap);
            bgLayout.setBackground(bitmapDrawable);
        }

        // The extra names which fragment to show; a key that matches no case adds no fragment at
        // all.
        if (getIntent().hasExtra("ON_BOARDING_FRAGMENT_KEY")) {
            String fragmentKey = getIntent().getStringExtra("ON_BOARDING_FRAGMENT_KEY");
            switch (fragmentKey) {

                case "FRAGMENT_SUGGEST_DEFAULT_LAUNCHER":
                    // replace removes any fragment already in the container before adding the
                    // chosen one.
                    getSupportFragmentManager().beginTransaction()
                                               .replace(R.id.on_boarding_layout,
                                                       SuggestDefaultLauncherFragment.newInstance())
                                               .commit();
                    break;

                case "FRAGMENT_ORGANIZED_FOLDERS":
                    getSupportFragmentManager().beginTransaction()
                                               .replace(R.id.on_boarding_layout,
                                                       FolderOrganizingFragment.newInstance())
                                               .commit();
                    break;

                case "FRAGMENT_WELCOME":
                    getSupportFragmentManager().beginTransaction()
                                               .replace(R.id.on_boarding_layout,
                                                       WelcomeFragment.newInstance())
                                               .commit();
                default:
                    break;
            }
        } else {
            // Without the extra, the welcome fragment is shown.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.on_boarding_layout, WelcomeFragment.newInstance()).commit();
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // The analytics session opens when the screen becomes visible.
        AppApplication.kiwiSdk.analytics().startSession(this);
    }

    @Override protected void onStop() {
        // The session is closed before super.onStop, mirroring the order used in onStart.
        AppApplication.kiwiSdk.analytics().stopSession(this);
        super.onStop();
    }
}
