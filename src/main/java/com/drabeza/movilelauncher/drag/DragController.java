/*
 * Coordinates drag-and-drop on the launcher desktop: a long click starts a drag through
 * DragHandler, onDragStarted records the dragged cell and may open an extra page, and onDrop
 * chooses an outcome from the source and target view types. Outcomes include placing the cell,
 * merging two cells into a folder, adding an app to a folder, running a delete, info or uninstall
 * tool, or adding a widget. Each outcome reads and writes layout through ShortcutRepository, and
 * an empty trailing page is then collapsed. One singleton holds the shared state: the dragging
 * flag, the placeholder ImageView and the index it marks. setDragBackgroundView must be called
 * before any drag can start, and onDrop ends every drag by notifying FolderStateListeners. Bound
 * widgets, imported shortcuts and placements on the full-screen drag layer are announced with a
 * local "widget_added_event" broadcast.
 */
package com.drabeza.movilelauncher.drag;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.drag2.DragHandler;
import com.drabeza.movilelauncher.exceptions.HostNotRegisteredException;
import com.drabeza.movilelauncher.interfaces.DragSource;
import com.drabeza.movilelauncher.interfaces.DropTarget;
import com.drabeza.movilelauncher.interfaces.ExpandListener;
import com.drabeza.movilelauncher.interfaces.FolderStateListener;
import com.drabeza.movilelauncher.interfaces.ItemsListener;
import com.drabeza.movilelauncher.loader.CellGrid;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.LaunchInfo;
import com.drabeza.movilelauncher.models.WidgetInfo;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.CustomWidgetShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.models.db.WidgetShortcut;
import com.drabeza.movilelauncher.prefs.DesktopPreferences;
import com.drabeza.movilelauncher.widget.WidgetHostManager;
import com.drabeza.movilelauncher.util.Analytics;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.util2.BitmapUtils;
import com.drabeza.movilelauncher.views.DragLayerViewCell;
import com.drabeza.movilelauncher.views.ViewCell;
import com.drabeza.movilelauncher.views.ViewShortcutTool;
import com.drabeza.movilelauncher.views.WidgetViewCell;
import com.themeboxapp.launcher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that handles drag-and-drop of launcher cells onto cells, folders and shortcut tools.
 */
public final class DragController implements View.OnLongClickListener {
    /**
     * Index of the cell the placeholder was last shown for, or -1 before any show.
     * hideDragBackground acts only when it is given this same index.
     */
    private int currentDragIndex = -1;

    /**
     * Created lazily in getInstance and then reused for the life of the process.
     */
    private static DragController instance;

    /**
     * Starts the drag in canStartDrag. getDragHandler returns the same instance to other callers.
     */
    private final DragHandler dragHandler = new DragHandler();
    /**
     * Guarded by locking on the list itself. A listener must not add or remove listeners from
     * inside onDragStarted or onDragEnded, because the list is being iterated at that moment.
     */
    private final List<FolderStateListener> listeners = new ArrayList<FolderStateListener>();

    /**
     * Optional. While it is null, onDragStarted never expands a page and updateEmptyPageState
     * never collapses one.
     */
    private ExpandListener workspaceListener;
    /**
     * Optional. When set, it is called once at the end of every onDrop, whatever the outcome.
     */
    private ItemsListener dropCallback;
    /**
     * Placeholder image for the cell under the drag. While it is null, canStartDrag refuses every
     * drag and the show and hide calls do nothing.
     */
    private ImageView dragBackgroundView;

    /**
     * True from notifyDragStarted until notifyDragEnded. updateEmptyPageState passes it to
     * collapse so that a collapse can tell whether a drag is still running.
     */
    private boolean dragging = false;

    private DragController(){
        // Hidden constructor
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public synchronized static DragController getInstance() {
        if (instance == null) {
            instance = new DragController();
        }
        return instance;
    }

    /**
     * contains uses equals, so a listener equal to one already registered is not added a second
     * time.
     */
    public void addListener(FolderStateListener listener){
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(FolderStateListener listener){
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * The flag is set before the callbacks run, so listeners that call isDragging already see
     * true.
     */
    private void notifyDragStarted(){
        dragging = true;
        synchronized (listeners) {
            for (FolderStateListener listener : listeners) {
                listener.onDragStarted();
            }
        }
    }

    /**
     * Cleared before the callbacks run, so listeners already see the drag as finished.
     */
    private void notifyDragEnded(){
        dragging = false;
        synchronized (listeners) {
            for (FolderStateListener listener : listeners) {
                listener.onDragEnded();
            }
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDropCallback(ItemsListener dropCallback){
        this.dropCallback = dropCallback;
    }

    public void setWorkspaceListener(ExpandListener workspaceListener) {
        this.workspaceListener = workspaceListener;
    }

    public DragHandler getDragHandler() {
        return dragHandler;
    }

    public boolean isDragEnabled(){
        return true;
    }

    /**
     * Only a ViewCell source updates the options state and may expand the workspace. Listeners are
     * notified in every case, including a null source.
     */
    public void onDragStarted(DragSource dragSource){
        if (dragSource != null){
            View dragDropView = dragSource.getDragDropView();
            if (dragDropView instanceof ViewCell){
                ViewCell viewCell = (ViewCell)dragDropView;
                ShortcutOptionsState.getInstance().updateOptions(viewCell);
                if (workspaceListener != null){
                    // The page whose number equals getNumPages() is treated as the last page, and
                    // the expansion rule below counts its shortcuts.
                    int lastPage = DesktopPreferences.getNumPages();
                    int size = ShortcutRepository.getInstance().getShortcutsOnPage(lastPage).size();
                    // && binds tighter than ||. This expands when the page has at least one
                    // shortcut and the dragged cell is on another page, or at least two and the
                    // cell is on that page. Example: lastPage 4, size 1, cell on page 4:
                    // neither clause holds, so no expansion. The same size with the cell on page 2
                    // expands.
                    if (size > 0 && viewCell.getPageNumber() != lastPage || size > 1 && viewCell.getPageNumber() == lastPage){
                        workspaceListener.expand();
                    }
                }
            }
        }
        notifyDragStarted();
    }

    /**
     * The index is stored even when no placeholder view is set, so a later hide for this index
     * still matches.
     */
    public void showDragBackground(DragSource dragSource, int currentIndex){
        this.currentDragIndex = currentIndex;
        if (dragBackgroundView != null){
            View dragDropView = dragSource.getDragDropView();
            if (dragDropView instanceof ViewCell){
                ViewCell viewCell = (ViewCell) dragDropView;
                // The span at the target index gives the translation offsets. The size comes from
                // the dragged cell's span, so a 2x1 cell draws a 2x1 placeholder at that index.
                CellGrid.CellSpan cellPosition = CellGrid.getInstance().getSpan(currentIndex);
                CellGrid.CellSize cellSize = CellGrid.getInstance().computeCellSize(viewCell.getCellSpanX(), viewCell.getCellSpanY());
                Bitmap backGroundShortcutBitmap = viewCell.getBackGroundShortcutBitmap();
                // The existing layout params object is changed directly instead of being replaced.
                dragBackgroundView.getLayoutParams().height = cellSize.getHeight();
                dragBackgroundView.getLayoutParams().width = cellSize.getWidth();
                dragBackgroundView.setTranslationX(cellPosition.getSpanX());
                dragBackgroundView.setTranslationY(cellPosition.getSpanY());
                dragBackgroundView.setImageBitmap(backGroundShortcutBitmap);
                dragBackgroundView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideDragBackground(int index){
        if (index == currentDragIndex){
            if (dragBackgroundView != null){
                dragBackgroundView.setVisibility(View.GONE);
                // Resource id 0 clears the drawable, so the previous cell's bitmap is not shown on
                // the next show.
                dragBackgroundView.setImageResource(0);
            }
        }
    }

    /**
     * toolAction records which tool ran: -1 means none or uninstall, 1 means delete and 2 means
     * app info. It is translated into an options-state notification after the drop callback runs.
     */
    public void onDrop(DropTarget dropTarget, DragSource dragSource, boolean dropped){
        int toolAction = -1;
        // Only visibility changes here. The bitmap stays set until hideDragBackground clears it.
        if (dragBackgroundView != null){
            dragBackgroundView.setVisibility(View.GONE);
        }

        if (dragSource != null && dropTarget != null){
            View draggable = dragSource.getDragDropView();
            View target = dropTarget.getDragDropView();
            // Only this branch checks the dropped flag. The tool and widget branches below run
            // even when dropped is false.
            if (dropped && draggable instanceof ViewCell && target instanceof ViewCell && !(draggable instanceof WidgetViewCell)){
                ViewCell dragDrop = (ViewCell) draggable;
                ViewCell dropTargetView = (ViewCell) target;
                boolean targetEmpty = dropTarget.isEmpty();
                boolean targetFolder = dropTarget.isFolder();
                // A DragLayerViewCell target stands for the full-screen layer. It is always
                // handled as an empty, non-folder cell, which places the item on the current page.
                boolean placeShortcutOnFullScreen = dropTargetView instanceof DragLayerViewCell;
                if (placeShortcutOnFullScreen){
                    targetEmpty = true;
                    targetFolder = false;
                }
                if (targetEmpty || targetFolder){
                    if (targetEmpty){
                        placeShortcutOnDrop(dropTarget, dragSource, dragDrop, dropTargetView);
                    }else{
                        addAppToFolderOnDrop(dropTarget, dragSource, dragDrop, dropTargetView);
                    }
                }else{
                    // The target holds a non-folder item, so the two are merged. The target is
                    // marked as a folder before its onDrop runs, so it redraws as one.
                    createFolderFromCells(dropTargetView, dragDrop);
                    dropTarget.setIsFolder(true);
                    dropTarget.onDrop(dragSource);
                }
                updateEmptyPageState();
            }else if ((draggable instanceof WidgetViewCell || draggable instanceof ViewCell) && target instanceof ViewShortcutTool){
                toolAction = handleToolDrop(dropTarget, dragSource, draggable, target);
            }else if (draggable instanceof WidgetViewCell && target instanceof ViewCell){
                // Widget drops onto an ordinary or full-screen cell. updateEmptyPageState is not
                // called on this path.
                addWidgetOnDrop(draggable, target);
            }else{
                updateEmptyPageState();
            }
        }else{
            updateEmptyPageState();
        }

        if (dropCallback != null){
            dropCallback.onItemsChanged();
        }
        // After a delete the options are shown again, and after app info they are hidden.
        // Uninstall leaves -1, so neither call is made.
        if (toolAction == 1){
            ShortcutOptionsState.getInstance().notifyShown();
        }else if(toolAction == 2){
            ShortcutOptionsState.getInstance().notifyHidden();
        }

        // This runs on every drop, including a null source or target, so listeners always get
        // onDragEnded and isDragging turns false.
        notifyDragEnded();
    }

    /**
     * For a full-screen target, the target's onDrop is skipped and the result is broadcast at the
     * end instead. A folder cell that is not removed after drop builds nothing, so a null shortcut
     * is broadcast in that case.
     */
    private void placeShortcutOnDrop(DropTarget dropTarget, DragSource dragSource, ViewCell dragDrop, ViewCell dropTargetView) {
        if (!(dropTargetView instanceof DragLayerViewCell)){
            dropTarget.onDrop(dragSource);
        }
        Shortcut shortcut = null;
        if (dragDrop.isRemovedAfterDrop()){
            int currentIndex = dragDrop.getCellNumber();
            int numColumns = dragDrop.getNumColumns();
            // Cell numbers are row-major. With index 13 and 4 columns, x = 13 % 4 = 1 and y = (13
            // - 1) / 4 = 3.
            int x = currentIndex % numColumns;
            int y = (currentIndex-x)/dragDrop.getNumColumns();

            // A cell inside a folder is looked up within its own folder id, taken out of
            // that folder, and given a new app shortcut at the target. The cast requires the entry
            // at that spot to be an AppShortcut.
            if (dragSource.isInsideFolder()){
                AppShortcut appShortcut = (AppShortcut) ShortcutRepository.getInstance().findShortcutAt(dragDrop.getPageNumber(), x, y, dragDrop.getFolderId());
                ShortcutRepository.getInstance().removeAppFromFolder(appShortcut, dragDrop.getResources());
                shortcut = createAppShortcut(dropTargetView, (LaunchInfo) dragDrop.getTag());
            }else{
                // Otherwise the lookup uses folder id 0. App shortcuts are deleted and
                // recreated. The other types keep their object and are moved and saved again.
                Shortcut c = ShortcutRepository.getInstance().findShortcutAt(dragDrop.getPageNumber(), x, y, AppShortcut.NO_FOLDER);
                if (c instanceof AppShortcut){
                    // The found shortcut is passed as the old one, so it is deleted before its
                    // replacement is saved at the target.
                    shortcut = createAppShortcut((AppShortcut)c, dropTargetView, (LaunchInfo) dragDrop.getTag());
                }else if (c instanceof FolderShortcut){
                    // Folders and widget types keep their stored object. placeShortcutAtCell moves
                    // it and it is saved again, so ids and contents carry over. A null lookup
                    // leaves shortcut null.
                    shortcut = persistFolderShortcut((FolderShortcut) c, dropTargetView);
                }else if (c instanceof WidgetShortcut){
                    shortcut = persistWidgetShortcut((WidgetShortcut) c, dropTargetView);
                }else if (c instanceof ActionWidgetShortcut){
                    shortcut = persistActionWidgetShortcut((ActionWidgetShortcut) c, dropTargetView);
                }else if (c instanceof CustomWidgetShortcut){
                    shortcut = persistCustomWidgetShortcut((CustomWidgetShortcut) c, dropTargetView);
                }
            }
        }else if (!dragDrop.isFolder()){
            // A cell that is not removed after drop comes from outside the desktop grid, so only a
            // new app shortcut is created from its tag.
            shortcut = createAppShortcut(dropTargetView, (LaunchInfo) dragDrop.getTag());
        }
        if (dropTargetView instanceof DragLayerViewCell){
            broadcastShortcutAdded(shortcut);
        }
    }

    /**
     * The target's onDrop runs on both paths, even when the app was not added.
     */
    private void addAppToFolderOnDrop(DropTarget dropTarget, DragSource dragSource, ViewCell dragDrop, ViewCell dropTargetView) {
        if (dragSource.isInsideFolder()){
            int currentIndex = dropTargetView.getCellNumber();
            int numColumns = dropTargetView.getNumColumns();
            int x = currentIndex % numColumns;
            int y = (currentIndex-x)/dropTargetView.getNumColumns();
            // The lookup uses the target cell's own page, position and folder id.
            Shortcut c = ShortcutRepository.getInstance().findShortcutAt(dropTargetView.getPageNumber(), x, y, dropTargetView.getFolderId());
            // From inside a folder the app is added only if a shortcut exists at the target and its
            // id differs from the dragged cell's folder id, so dropping back onto its own folder
            // adds nothing.
            if (c != null && dragDrop.getFolderId() != c.getId()){
                addAppToFolder(dropTargetView, dragDrop);
            }
        }else{
            addAppToFolder(dropTargetView, dragDrop);
        }

        dropTarget.onDrop(dragSource);
    }

    /**
     * The target view's descendants decide the action. The first match in the order delete, info,
     * uninstall wins. Info and uninstall skip folders, widgets and tool-restricted cells, and the
     * target's onDrop always runs.
     */
    private int handleToolDrop(DropTarget dropTarget, DragSource dragSource, View draggable, View target) {
        int toolAction = -1;
        ViewCell dragDrop = (ViewCell) draggable;
        ViewShortcutTool toolView = (ViewShortcutTool) target;
        View deleteTool = toolView.findViewById(R.id.delete_tool);
        View infoTool = toolView.findViewById(R.id.info_tool);
        View uninstallTool = toolView.findViewById(R.id.uninstall_tool);
        if (deleteTool != null){
            toolAction = 1;
            // The empty-page check runs right after deletion, because removing the last item may
            // leave the trailing page empty.
            deleteCellItem(dragDrop);
            updateEmptyPageState();
        }else if (infoTool != null && !dragDrop.isFolder() && !dragDrop.isWidget() && !dragDrop.isToolRestricted()){
            toolAction = 2;
            openAppInfo(dragDrop);
        }else if (uninstallTool != null && !dragDrop.isFolder() && !dragDrop.isWidget() && !dragDrop.isToolRestricted()){
            uninstallApp(dragDrop);
        }
        dropTarget.onDrop(dragSource);
        return toolAction;
    }

    /**
     * A widget is added only when no top-level shortcut sits at the anchor cell. Otherwise the
     * drop does nothing.
     */
    private void addWidgetOnDrop(View draggable, View target) {
        int pageNumber;
        ViewCell dropCell = (ViewCell) target;
        if (target instanceof DragLayerViewCell){
            // On the full-screen layer the cell's own page number is not used, and the grid's
            // current page is taken instead.
            pageNumber = CellGrid.getInstance().getCurrentPage();
        }else {
            pageNumber = dropCell.getPageNumber();
        }
        int idx = dropCell.getCellNumber();
        int x = idx % dropCell.getNumColumns();
        int y = (idx - x) / dropCell.getNumColumns();
        Shortcut c = ShortcutRepository.getInstance().findShortcutAt(pageNumber, x, y, AppShortcut.NO_FOLDER);
        if (c == null) {
            WidgetViewCell wvc = (WidgetViewCell) draggable;
            WidgetInfo wi = wvc.getWidgetInfo();
            Shortcut ws;
            // The hover state is cleared on the cell before the widget info is checked, so it is
            // cleared even when the info is null.
            dropCell.onDragExit();
            if (wi != null) {
                if (wi.isCustomWidgetShortcut()){
                    Resources resources = dropCell.getResources();
                    CustomWidgetShortcut customWidgetShortcut = new CustomWidgetShortcut(pageNumber, x, y, wi.getPackageName(), wi.getWidgetType(), wi.getCellSpanX(resources), wi.getCellSpanY(resources));
                    // The cell takes the custom widget's span before binding, so it can lay out
                    // the full widget area.
                    dropCell.setCellSpanX(customWidgetShortcut.getSpanX());
                    dropCell.setCellSpanY(customWidgetShortcut.getSpanY());
                    addCustomWidget(customWidgetShortcut, dropCell);
                }else {
                    if (wi.isActionWidgetShortcut()) {
                        // This one is built with null fields and then given its package and
                        // preview. The other widget type takes its span from the dragged cell.
                        ActionWidgetShortcut actionWidgetShortcut = new ActionWidgetShortcut(pageNumber, x, y, null, null, null);
                        actionWidgetShortcut.setPackageName(wi.getPackageName());
                        actionWidgetShortcut.setPreviewImage(wi.getPreviewImage());
                        ws = actionWidgetShortcut;
                    } else {
                        ws = new WidgetShortcut(pageNumber, x, y, null, wvc.getCellSpanX(), wvc.getCellSpanY());
                    }

                    try {
                        // Saving is left to WidgetHostManager. If the host is not registered, the
                        // error is only logged and nothing is stored here.
                        WidgetHostManager.getInstance().addWidget(wi, ws);
                    } catch (HostNotRegisteredException e) {
                        Log2.logError("Unable do register app widget", e);
                    }
                }
            }
        }
    }

    /**
     * Sends the "package:<name>" URI to the system app-details screen, using the tag's package and
     * the dragged cell's context.
     */
    private void openAppInfo(ViewCell dragDrop) {
        LaunchInfo l = (LaunchInfo) dragDrop.getTag();
        String packageName = l.getPackageName();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        dragDrop.getContext().startActivity(intent);
    }

    /**
     * ACTION_DELETE with a package URI asks the system to uninstall that package. The event is
     * logged after the activity is started.
     */
    private void uninstallApp(ViewCell dragDrop){
        LaunchInfo l = (LaunchInfo) dragDrop.getTag();
        String packageName = l.getPackageName();
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        dragDrop.getContext().startActivity(intent);
        Analytics.logEvent("Select uninstall app");
    }

    /**
     * Acts only on cells removed after drop. A folder cell deletes its top-level folder. A cell
     * inside a folder takes the app out of its folder. Otherwise the top-level shortcut is deleted,
     * and for a widget the host id is released first.
     */
    private void deleteCellItem(ViewCell dragDrop) {
        if (dragDrop.isRemovedAfterDrop()){
            int currentIndex = dragDrop.getCellNumber();
            int numColumns = dragDrop.getNumColumns();
            int x = currentIndex % numColumns;
            int y = (currentIndex-x)/dragDrop.getNumColumns();
            // A folder is always top-level, so it is looked up with folder id 0. Any result that
            // is not a FolderShortcut is ignored.
            if (dragDrop.isFolder()){
                Shortcut s = ShortcutRepository.getInstance().findShortcutAt(dragDrop.getPageNumber(), x, y, AppShortcut.NO_FOLDER);
                if (s instanceof FolderShortcut){
                    ShortcutRepository.getInstance().deleteFolderShortcut((FolderShortcut) s);
                    Analytics.logEvent("Delete folder");
                }
            }else if (dragDrop.isInsideFolder()){
                Shortcut folderApp = ShortcutRepository.getInstance().findShortcutAt(dragDrop.getPageNumber(), x, y, dragDrop.getFolderId());
                if (folderApp instanceof AppShortcut){
                    AppShortcut appShortcut = (AppShortcut) folderApp;
                    ShortcutRepository.getInstance().removeAppFromFolder(appShortcut, dragDrop.getResources());
                }
            }else{
                Shortcut s = ShortcutRepository.getInstance().findShortcutAt(dragDrop.getPageNumber(), x, y, AppShortcut.NO_FOLDER);
                // The widget id is released from the host before the record is deleted, so the
                // host does not keep an orphaned id.
                if (s instanceof WidgetShortcut){
                    WidgetShortcut ws = (WidgetShortcut) s;
                    try {
                        int widgetId = ws.getWidgetId();
                        WidgetHostManager.getInstance().deleteWidget(widgetId);
                        Analytics.logEvent("Delete widget");
                    } catch (HostNotRegisteredException e) {
                        Log2.logError("Unable do remove app widget", e);
                    }
                }
                ShortcutRepository.getInstance().deleteShortcut(s);
                Analytics.logEvent("Delete shortcut");
            }
        }
    }

    /**
     * Only pages beyond the default count are affected. When page getNumPages() has no shortcuts,
     * the extra page is collapsed, its transition reversed while still dragging. Example: default
     * 3, numPages 4, page 4 empty gives collapse(dragging). With numPages 3 nothing happens.
     */
    private void updateEmptyPageState() {
        if (workspaceListener != null){
            int lastPage = DesktopPreferences.getNumPages();
            if (ShortcutRepository.getInstance().getShortcutsOnPage(lastPage).size() < 1){
                if (lastPage > DesktopPreferences.getDefaultNumPages()){
                    workspaceListener.collapse(dragging);
                }
            }
        }
    }

    /**
     * Convenience form that has no prior shortcut to delete.
     */
    private Shortcut createAppShortcut(ViewCell dropTargetView, LaunchInfo l) {
        return createAppShortcut(null, dropTargetView, l);
    }

    /**
     * Places a new top-level app shortcut at the target's row-major position. A null LaunchInfo
     * deletes and saves nothing and returns null. With a LaunchInfo, any old shortcut is deleted
     * before the new one is saved.
     */
    private Shortcut createAppShortcut(AppShortcut oldAppShortcut, ViewCell dropTargetView, LaunchInfo l) {
        int currentIndex = dropTargetView.getCellNumber();
        int numColumns = dropTargetView.getNumColumns();
        int x = currentIndex % numColumns;
        int y = (currentIndex-x)/dropTargetView.getNumColumns();
        int pageNumber;
        if (dropTargetView instanceof DragLayerViewCell){
            pageNumber = CellGrid.getInstance().getCurrentPage();
        }else {
            pageNumber = dropTargetView.getPageNumber();
        }
        AppShortcut s = null;
        if (l != null){
            if (oldAppShortcut != null){
                ShortcutRepository.getInstance().deleteAppShortcut(oldAppShortcut);
            }
            s = new AppShortcut(pageNumber, x, y, l.getPackageName(), l.getActivityName(), AppShortcut.NO_FOLDER);
            ShortcutRepository.getInstance().saveAppShortcut(s);
            Analytics.logEvent("New shortcut");
        }
        return s;
    }

    /**
     * The dragged shortcut first leaves its old spot: taken out of its folder when it was inside
     * one, deleted otherwise. A cell not removed after drop gets an unsaved AppShortcut built from
     * its tag.
     */
    private void createFolderFromCells(ViewCell dropTargetView, ViewCell dragDrop) {
        int currentIndex = dropTargetView.getCellNumber();
        int numColumns = dropTargetView.getNumColumns();
        int x = currentIndex % numColumns;
        int y = (currentIndex-x)/dropTargetView.getNumColumns();
        Shortcut oldAppShortcut = null;
        Shortcut c;
        if (dragDrop.isRemovedAfterDrop()){
            int dragIndex = dragDrop.getCellNumber();
            int dragColumns = dragDrop.getNumColumns();
            int dragX = dragIndex % dragColumns;
            int dragY = (dragIndex-dragX)/dragDrop.getNumColumns();
            // The lookup uses the dragged cell's folder id, so a cell from inside a folder is
            // found among that folder's apps.
            oldAppShortcut = ShortcutRepository.getInstance().findShortcutAt(dragDrop.getPageNumber(), dragX, dragY, dragDrop.getFolderId());
            if (oldAppShortcut instanceof AppShortcut){
                if (dragDrop.isInsideFolder()){
                    ShortcutRepository.getInstance().removeAppFromFolder((AppShortcut) oldAppShortcut, dragDrop.getResources());
                }else{
                    ShortcutRepository.getInstance().deleteAppShortcut((AppShortcut) oldAppShortcut);
                }
            }
        }
        if (oldAppShortcut == null){
            LaunchInfo l = (LaunchInfo) dragDrop.getTag();
            oldAppShortcut = new AppShortcut(dropTargetView.getPageNumber(), x, y, l.getPackageName(), l.getActivityName(), AppShortcut.NO_FOLDER);
        }

        c = ShortcutRepository.getInstance().findShortcutAt(dropTargetView.getPageNumber(), x, y, AppShortcut.NO_FOLDER);
        if (c instanceof AppShortcut){
            // The target's app is deleted before the folder is created in its place.
            ShortcutRepository.getInstance().deleteAppShortcut((AppShortcut) c);
        }
        // A folder with an empty name is created only when both the target and the dragged item
        // are apps. Otherwise no folder is made.
        if (c != null && c instanceof AppShortcut && oldAppShortcut instanceof AppShortcut){
            FolderShortcut folderShortcut = new FolderShortcut(dropTargetView.getPageNumber(), x, y, "");
            ShortcutRepository.getInstance().createFolderWithApps(folderShortcut, (AppShortcut) c, (AppShortcut) oldAppShortcut);
            Analytics.logEvent("New folder");
        }
    }

    /**
     * Same removal steps as createFolderFromCells, but the dragged app joins an existing top-level
     * folder at the target.
     */
    private void addAppToFolder(ViewCell dropTargetView, ViewCell dragDrop) {
        int currentIndex = dropTargetView.getCellNumber();
        int numColumns = dropTargetView.getNumColumns();
        int x = currentIndex % numColumns;
        int y = (currentIndex-x)/dropTargetView.getNumColumns();

        Shortcut appShortcut = null;
        if (dragDrop.isRemovedAfterDrop()){
            int dragIndex = dragDrop.getCellNumber();
            int dragColumns = dragDrop.getNumColumns();
            int dragX = dragIndex % dragColumns;
            int dragY = (dragIndex-dragX)/dragDrop.getNumColumns();
            appShortcut = ShortcutRepository.getInstance().findShortcutAt(dragDrop.getPageNumber(), dragX, dragY, dragDrop.getFolderId());
            // A non-app result stays in appShortcut. It skips the tag fallback and also the folder
            // save below.
            if (appShortcut instanceof AppShortcut){
                if (dragDrop.isInsideFolder()){
                    ShortcutRepository.getInstance().removeAppFromFolder((AppShortcut) appShortcut, dragDrop.getResources());
                }else{
                    ShortcutRepository.getInstance().deleteAppShortcut((AppShortcut) appShortcut);
                }
            }
        }
        if (appShortcut == null){
            LaunchInfo l = (LaunchInfo) dragDrop.getTag();
            appShortcut = new AppShortcut(dropTargetView.getPageNumber(), x, y, l.getPackageName(), l.getActivityName(), AppShortcut.NO_FOLDER);
        }
        Shortcut folderShortcut = ShortcutRepository.getInstance().findShortcutAt(dropTargetView.getPageNumber(), x, y, AppShortcut.NO_FOLDER);
        if (folderShortcut instanceof FolderShortcut){
            FolderShortcut oldFolder = (FolderShortcut) folderShortcut;
            if (appShortcut instanceof AppShortcut){
                ShortcutRepository.getInstance().saveAppToFolder(dropTargetView.getResources(), oldFolder, (AppShortcut) appShortcut);
            }
        }
    }

    /**
     * Saves the widget first. A full-screen drop announces it by broadcast, while a grid cell
     * binds it directly.
     */
    private void addCustomWidget(CustomWidgetShortcut widgetShortcut, ViewCell parentCell){
        ShortcutRepository.getInstance().saveCustomWidgetShortcut(widgetShortcut);
        if (parentCell instanceof DragLayerViewCell){
            broadcastShortcutAdded(widgetShortcut);
        }else {
            parentCell.bindCustomWidget(widgetShortcut);
        }
    }

    /**
     * Each persist method moves the same object to the target cell, saves it with its type's
     * repository call and returns it.
     */
    private Shortcut persistFolderShortcut(FolderShortcut folderShortcut, ViewCell dropTargetView){
        FolderShortcut folderShortcutAtCell = (FolderShortcut) placeShortcutAtCell(folderShortcut, dropTargetView);
        ShortcutRepository.getInstance().saveFolderShortcut(folderShortcutAtCell);
        return folderShortcutAtCell;
    }

    private Shortcut persistWidgetShortcut(WidgetShortcut widgetShortcut, ViewCell dropTargetView){
        WidgetShortcut widgetShortcutAtCell = (WidgetShortcut) placeShortcutAtCell(widgetShortcut, dropTargetView);
        ShortcutRepository.getInstance().saveWidgetShortcut(widgetShortcutAtCell);
        return widgetShortcutAtCell;
    }

    private Shortcut persistActionWidgetShortcut(ActionWidgetShortcut widgetShortcut, ViewCell dropTargetView){
        ActionWidgetShortcut widgetShortcutAtCell = (ActionWidgetShortcut) placeShortcutAtCell(widgetShortcut, dropTargetView);
        ShortcutRepository.getInstance().saveActionWidgetShortcut(widgetShortcutAtCell);
        return widgetShortcutAtCell;
    }

    private Shortcut persistCustomWidgetShortcut(CustomWidgetShortcut widgetShortcut, ViewCell dropTargetView){
        CustomWidgetShortcut widgetShortcutAtCell = (CustomWidgetShortcut) placeShortcutAtCell(widgetShortcut, dropTargetView);
        ShortcutRepository.getInstance().saveCustomWidgetShortcut(widgetShortcutAtCell);
        return widgetShortcutAtCell;
    }

    /**
     * Mutates and returns the same instance, so the caller's reference and the return value point
     * to one object.
     */
    private Shortcut placeShortcutAtCell(Shortcut shortcut, ViewCell dropTargetView){
        int currentIndex = dropTargetView.getCellNumber();
        int numColumns = dropTargetView.getNumColumns();
        int x = currentIndex % numColumns;
        int y = (currentIndex-x)/dropTargetView.getNumColumns();
        int pageNumber;
        if (dropTargetView instanceof DragLayerViewCell){
            pageNumber = CellGrid.getInstance().getCurrentPage();
        }else {
            pageNumber = dropTargetView.getPageNumber();
        }
        shortcut.setPageNumber(pageNumber);
        shortcut.setPositionX(x);
        shortcut.setPositionY(y);

        return shortcut;
    }

    @Override
    public boolean onLongClick(View view){
        if (view instanceof ViewCell && !(view instanceof WidgetViewCell)){
            ViewCell dragDrop = (ViewCell) view;
            // Haptic feedback applies only to cells off page 0 with folder id 0.
            if (dragDrop.getPageNumber() != 0 && dragDrop.getFolderId() == AppShortcut.NO_FOLDER){
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
        boolean result;
        if (!view.isInTouchMode()) {
            result = false;
        } else {
            result = canStartDrag(view);
        }

        return result;
    }

    public boolean canStartDrag(View v) {
        // Short-circuit evaluation means startDrag is never called while the placeholder view is
        // unset.
        return dragBackgroundView != null && dragHandler.startDrag(v);
    }

    public void setDragBackgroundView(ImageView dragBackgroundView) {
        this.dragBackgroundView = dragBackgroundView;
    }

    public void clearDragBackgroundView(){
        this.dragBackgroundView = null;
    }

    /**
     * Copies the provider component, minimum size and bound id into the shortcut, saves it and
     * then broadcasts. Unlike broadcastShortcutAdded, this broadcast carries no shortcut extra.
     */
    public void onWidgetBound(int appWidgetId, AppWidgetProviderInfo appWidgetInfo, WidgetShortcut widgetShortcut){
        widgetShortcut.setAppWidgetComponentName(appWidgetInfo.provider);
        widgetShortcut.setWidth(appWidgetInfo.minWidth);
        widgetShortcut.setHeight(appWidgetInfo.minHeight);
        widgetShortcut.setWidgetId(appWidgetId);
        ShortcutRepository.getInstance().saveWidgetShortcut(widgetShortcut);
        Intent intent = new Intent("widget_added_event");
        LocalBroadcastManager.getInstance(AppApplication.appContext).sendBroadcast(intent);

        Analytics.logEvent("New widget");
    }

    /**
     * Reads the shortcut-creation extras: name, launch intent and an icon given either as a bitmap
     * or as a resource. The embedded bitmap wins over the resource.
     */
    public void importShortcutFromIntent(final Intent data, final ActionWidgetShortcut widgetShortcut) {
        // Each call makes a new single-thread executor, so the blocking image load and the save
        // run off the calling thread; it is shut down once given its one task.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Context context = AppApplication.appContext;
                String name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                Bitmap icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                Intent launchIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                Intent.ShortcutIconResource iconResource = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                widgetShortcut.setName(name);
                // The launch intent is stored as a URI string produced by toUri with no flags.
                widgetShortcut.setLauncherIntent(launchIntent.toUri(0));
                if (icon != null){
                    widgetShortcut.setCustomImageBytes(AppUtils.bitmapToBytes(icon));
                }else if (iconResource != null){
                    try {
                        PackageManager pm = context.getPackageManager();
                        Resources resources = pm.getResourcesForApplication(iconResource.packageName);
                        // resource names look like "package:type/name"
                        int from = iconResource.resourceName.indexOf(":");
                        int to = iconResource.resourceName.indexOf("/");
                        String resourceType = iconResource.resourceName.substring(from+1, to);
                        int resId = resources.getIdentifier(iconResource.resourceName, resourceType, iconResource.packageName);
                        // The icon is addressed by numeric id in an android.resource URI, so Glide
                        // can load it from the other package.
                        String imageUri = String.format("android.resource://%s/%d", iconResource.packageName, resId);
                        int dimension = (int) context.getResources().getDimension(R.dimen.desktop_gridview_icon_size);
                        // get() blocks the worker thread until a square image of the grid icon
                        // size has loaded. The disk cache is skipped.
                        GlideDrawable drawable = Glide.with(context)
                                .load(Uri.parse(imageUri))
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(dimension, dimension)
                                .get();

                        icon = BitmapUtils.drawableToBitmap(drawable);
                        widgetShortcut.setCustomImageBytes(AppUtils.bitmapToBytes(icon));
                    } catch (ExecutionException e) {
                        Log2.logError("It was not able to find the image resource!");
                    } catch (PackageManager.NameNotFoundException e) {
                        Log2.logError("It was not able to find the image resource!");
                    } catch (InterruptedException e) {
                        Log2.logError("It was not able to find the image resource!");
                    }
                }
                // The shortcut is saved and announced whether or not an icon was obtained.
                ShortcutRepository.getInstance().saveActionWidgetShortcut(widgetShortcut);

                Intent intent = new Intent("widget_added_event");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                Analytics.logEvent("New widget");
            }
        });
        // shutdown lets the task already handed over run to completion, then frees the thread.
        executor.shutdown();
    }

    /**
     * Public entry point for the same empty-page check that drops run, for use outside a drag.
     */
    public void refreshPageState(){
        updateEmptyPageState();
    }

    /**
     * The same action as the widget events, but carrying the shortcut as an extra. The putExtra
     * overload requires Shortcut to be Parcelable or Serializable.
     */
    public void broadcastShortcutAdded(Shortcut shortcut){
        Intent intent = new Intent("widget_added_event");
        intent.putExtra("shortcut_extra", shortcut);
        LocalBroadcastManager.getInstance(AppApplication.appContext).sendBroadcast(intent);
    }
}
