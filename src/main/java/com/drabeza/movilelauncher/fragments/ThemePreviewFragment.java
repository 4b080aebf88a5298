/*
 * Displays one theme preview image with Glide, from either a path string or a resource id,
 * depending on which factory built the fragment. Each factory stores its value in the arguments
 * Bundle. onCreate reads both values back, and onViewCreated loads the path when present,
 * otherwise the resource id when it is non-zero, otherwise leaves the image empty.
 */
package com.drabeza.movilelauncher.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.themeboxapp.launcher.R;

public class ThemePreviewFragment extends Fragment {

    /**
     * null when the fragment was made by newInstanceForResource.
     */
    private String themePath;
    /**
     * 0 when the fragment was made by newInstanceForPath; 0 means no resource.
     */
    private int previewResId;
    private ImageView imageView;

    public static ThemePreviewFragment newInstanceForPath(String previewPath) {
        ThemePreviewFragment fragment = new ThemePreviewFragment();
        // The placeholder is filled with the design version when the fragment is created, not when
        // it is shown. Kept in the arguments, so a fragment made again after a rotation has it.
        Bundle args = new Bundle();
        args.putString("themePath", AppUtils.fillPlaceholder(previewPath, AppUtils.getDesignVersion()));
        fragment.setArguments(args);
        return fragment;
    }

    public static ThemePreviewFragment newInstanceForResource(int previewResId) {
        ThemePreviewFragment fragment = new ThemePreviewFragment();
        Bundle args = new Bundle();
        // A resource id of 0 would be treated as no preview in onViewCreated.
        args.putInt("previewResId", previewResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An absent key gives null from getString and 0 from getInt; these defaults drive the
        // choice in onViewCreated.
        themePath = getArguments().getString("themePath");
        previewResId = getArguments().getInt("previewResId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.theme_preview_fragment, container, false);
        // The image is loaded only after this returns, in onViewCreated.
        imageView = (ImageView) root.findViewById(R.id.image);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The path takes precedence over the resource id when both are set.
        if (themePath != null) {
            Glide.with(this)
                    .load(themePath)
                    .into(imageView);
        } else if (previewResId != 0) {
            // Glide loads the resource id as the image source.
            Glide.with(this)
                    .load(previewResId)
                    .into(imageView);
        }
    }

}
