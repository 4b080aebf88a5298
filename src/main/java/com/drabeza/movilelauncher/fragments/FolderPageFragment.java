/*
 * Displays one page of a folder's shortcuts as a grid. newInstance stores the folder id and page
 * index as arguments; onCreateView fetches that page's shortcuts from ShortcutRepository and binds
 * them through ShortcutGridAdapter using the same row and column resources FolderFragment uses to
 * count pages. onDestroyView clears each cell's content before the view is released.
 */
package com.drabeza.movilelauncher.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.drabeza.movilelauncher.adapters.ShortcutGridAdapter;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.views.ViewCell;
import com.themeboxapp.launcher.R;

import java.util.List;

/**
 * This fragment shows a page for a folder
 */
public class FolderPageFragment extends Fragment {

    private static final String ARG_FOLDER_ID = "ARG_FOLDER_ID";
    private static final String ARG_PAGE_INDEX = "ARG_PAGE_INDEX";
    private GridView grid;

    private int folderId;
    private int pageIndex;

    public static FolderPageFragment newInstance(int folderId, int pageIndex) {
        FolderPageFragment fragment = new FolderPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FOLDER_ID, folderId);
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    /*
     * LifeCycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both stay 0, so the fragment shows page 0 of folder id 0.
        if (getArguments() != null) {
            folderId = getArguments().getInt(ARG_FOLDER_ID);
            pageIndex = getArguments().getInt(ARG_PAGE_INDEX);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = (GridView) inflater.inflate(R.layout.folder_page_fragment, container, false);

        // Shortcuts are fetched once per view creation, so a rebuilt pager picks up changes in the
        // repository.
        List<Shortcut> shortcuts = ShortcutRepository.getInstance().getFolderAppShortcuts(folderId, pageIndex);
        ShortcutGridAdapter adapter = new ShortcutGridAdapter(shortcuts, pageIndex, getResources()
                .getInteger(R.integer.folder_shortcut_rows), getResources().getInteger(R.integer.folder_shortcut_columns), true);
        grid.setAdapter(adapter);

        return grid;
    }

    @Override
    public void onDestroyView() {
        // getCount is the adapter's item count, but getChildAt returns only attached child views
        // and null past them; the instanceof check skips both nulls and views that are not cells.
        int count = grid.getCount();
        View view;
        for (int i = 0; i < count; i++) {
            view = grid.getChildAt(i);
            if (view instanceof ViewCell) {
                ((ViewCell) view).clearCellContent();
            }
        }
        super.onDestroyView();
    }
}
