/*
 * Shows one app's icon, an icon background and its name in an inflated layout. The child views are
 * looked up once when inflation finishes, and callers reach them through the getters or set the
 * name directly.
 */
package com.drabeza.movilelauncher.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.themeboxapp.launcher.R;

public class AdsView extends RelativeLayout {

    private ImageView appIcon;
    private ImageView appIconBackground;
    private TextView appName;

    public AdsView(Context context) {
        super(context);
    }

    public AdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups run only after inflation, so before that the getters return null and
        // setAppName fails. The same happens if the layout lacks one of these ids.
        appIcon = (ImageView) findViewById(R.id.img_app_icon);
        appIconBackground = (ImageView) findViewById(R.id.img_app_background);
        appName = (TextView) findViewById(R.id.txt_app_name);

    }

    public ImageView getAppIconView() {
        return appIcon;
    }

    public void setAppName(String appName) {
        this.appName.setText(appName);
    }

    public ImageView getAppIconBackground() {
        return appIconBackground;
    }

}
