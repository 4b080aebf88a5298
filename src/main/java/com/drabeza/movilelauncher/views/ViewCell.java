/*
 * Implements one cell of a launcher home-screen grid that shows an app shortcut, a folder, an app
 * widget, an action widget or a custom widget, and serves as both drag source and drop target. The
 * binders fill the child views found by id and set the type flags. Those flags drive acceptDrop,
 * onDrop and touch handling. A drag runs startDrag on the source, which caches a shadow bitmap and
 * then removes or blanks the cell. onDragEnter and onDragExit on targets draw or hide a drop
 * indication, and onDrop on the target binds content by looking up the shortcut stored at the
 * source's page and column/row. A cell holding a folder observes ShortcutRepository, and update()
 * rebinds it on the UI thread when a shortcut at its position changes.
 */
package com.drabeza.movilelauncher.views;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.interfaces.DragSource;
import com.drabeza.movilelauncher.interfaces.DropTarget;
import com.drabeza.movilelauncher.listeners.AppLaunchClickListener;
import com.drabeza.movilelauncher.listeners.FolderOpenClickListener;
import com.drabeza.movilelauncher.loader.CellGrid;
import com.drabeza.movilelauncher.loader.IconLoader;
import com.drabeza.movilelauncher.loader.ShortcutRepository;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.LaunchInfo;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.CustomWidgetShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.util2.AppUtils;
import com.drabeza.movilelauncher.util2.BitmapUtils;
import com.drabeza.movilelauncher.views.widgets.ShortcutWidgetFactory;
import com.drabeza.movilelauncher.views.widgets.WidgetView;
import com.themeboxapp.launcher.R;

import java.net.URISyntaxException;
import java.util.Observable;
import java.util.Observer;

/**
 * Each binder hands long-click to DragController so a long press starts a drag. clearViews points
 * it back at this cell, whose onLongClick only broadcasts a local action.
 */
public class ViewCell extends RelativeLayout implements View.OnLongClickListener, DragSource, DropTarget, Observer {

	/** There is no special content to provide with the drag data. */
	private static final ClipData emptyClipData = null;

	/**
	 * -1 means the cell has no grid position. Drop handling, indication drawing and repaints are
	 * guarded by cellNumber >= 0, so such a cell never accepts drops.
	 */
	private int cellNumber = -1;
	private int pageNumber = -1;
	private int cellSpanX = 1;
	private int cellSpanY = 1;
	/**
	 * Set on ACTION_DOWN for widget cells and cleared on up or cancel. adjustCellIndex reads it to
	 * work out which part of a multi-cell widget was grabbed.
	 */
	private Point touchPoint;
	/**
	 * Moves with the widget: bindWidgetView takes it from the source cell and nulls it there, so
	 * only one cell forwards touches to a given host.
	 */
	private WidgetHostView widgetHost;
	private WidgetView widgetView;
	private int folderId;
	/**
	 * Drag shadow built by cacheDragBitmap. A target reads it through getBackGroundShortcutBitmap
	 * in onDragEnter, and finishDrop nulls it on the cell that received the drop.
	 */
	private Bitmap backgroundBitmap;
	/**
	 * Every index-to-position conversion uses x = index % numColumns and y = (index - x) /
	 * numColumns. It must be positive before any of them runs, or the int modulo throws
	 * ArithmeticException.
	 */
	private int numColumns;
	/**
	 * When true on the source, a successful onDrop on another cell clears the source's content
	 * after the target has bound it.
	 */
	private boolean removedAfterDrop = false;
    private boolean folder, widget, actionWidget, customWidget, insideFolder;
    private boolean empty = true;

	public ViewCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public ViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewCell(Context context) {
		super(context);
	}
	
	@Override
	public boolean isDragEnabled() {
		return true;
	}

	public int getCellNumber() {
		return cellNumber;
	}

	public void setCellNumber(int cellNumber) {
		this.cellNumber = cellNumber;
	}
	
	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}
	
	public void setRemovedAfterDrop(boolean removed) {
		this.removedAfterDrop = removed;
	}
	
	public Bitmap getBackGroundShortcutBitmap(){
		return backgroundBitmap;
	}
	
	public boolean isRemovedAfterDrop(){
		return removedAfterDrop;
	}
	
	@Override
	public ClipData createClipData() {
		return emptyClipData;
	}

	@Override
	public View getDragDropView() {
		return this;
	}

	@Override
	public void startDrag() {
        // Only cells placed in the grid repaint here, matching the guards in the other drag
        // callbacks.
        if (cellNumber >= 0) {
            invalidate();
        }
        // The shadow must be captured before the code below removes or blanks the views it
        // renders.
        cacheDragBitmap();
        ViewParent parent = getParent();
        // A cell inside DesktopGridLayout leaves both the layout and CellGrid. Any other cell
        // keeps its view, hides its content and is marked empty, so its spot counts as free during
        // the drag.
        if (parent instanceof DesktopGridLayout) {
            ((DesktopGridLayout) parent).removeView(this);
            CellGrid.getInstance().removeCell(this);
        } else {
            // Widgets are hidden without resetting flags. A target's onDrop still needs isWidget
            // or isCustomWidget on this source to choose the widget branch.
            if (isWidget() || isCustomWidget()) {
                hideWidgetLayout(false);
            } else {
                clearViews(false);
            }
            empty = true;
        }
	}
	
	/**
	 * Renders the visible part of the cell according to its type. If no source bitmap is found,
	 * backgroundBitmap keeps its previous value.
	 */
	protected void cacheDragBitmap() {
		if (isFolder()) {
			View folderIconLayout = findViewById(R.id.folder_icon_layout);
			if (folderIconLayout != null) {
				folderIconLayout.setDrawingCacheEnabled(true);
				folderIconLayout.buildDrawingCache();

				// The shadow is built before destroyDrawingCache releases the cache bitmap it is
				// copied from.
				backgroundBitmap = createDragShadow(folderIconLayout.getDrawingCache());

				folderIconLayout.destroyDrawingCache();
				folderIconLayout.setDrawingCacheEnabled(false);
			}
		} else if (isWidget() || isCustomWidget()) {
			// A WidgetViewCell shows the widget as an image, so its shadow comes from the
			// drawable's bitmap. Drawables that are neither Glide nor plain bitmap drawables
			// produce no shadow.
			if (this instanceof WidgetViewCell) {
				ImageView appIcon = (ImageView) findViewById(R.id.img_app_icon);
				Drawable shortcutIcon = appIcon.getDrawable();
				if (shortcutIcon != null) {
					if (shortcutIcon instanceof GlideBitmapDrawable) {
						Bitmap bitmap = ((GlideBitmapDrawable) shortcutIcon).getBitmap();
						backgroundBitmap = createDragShadow(bitmap);
					} else if (shortcutIcon instanceof BitmapDrawable) {
						Bitmap bitmap = ((BitmapDrawable) shortcutIcon).getBitmap();
						backgroundBitmap = createDragShadow(bitmap);
					}
				}
			} else {
				ViewGroup widgetLayout = (ViewGroup) findViewById(R.id.widget_layout);

				if (widgetLayout != null) {

					widgetLayout.setDrawingCacheEnabled(true);
					widgetLayout.buildDrawingCache();
					Bitmap bitmap = widgetLayout.getDrawingCache();
					if (bitmap != null) {
						backgroundBitmap = createDragShadow(bitmap);
					}
					widgetLayout.destroyDrawingCache();

				} else {
					Log2.logDebug("widgetLayout could not create bitmap");
				}
			}
		} else {
			ImageView appIcon = (ImageView) findViewById(R.id.img_app_icon);
			if (appIcon != null) {
				appIcon.setDrawingCacheEnabled(true);

				// With the drawing cache enabled, getDrawingCache builds the cache on demand, so
				// no explicit buildDrawingCache call is needed here.
				backgroundBitmap = createDragShadow(appIcon.getDrawingCache());

				appIcon.destroyDrawingCache();
				appIcon.setDrawingCacheEnabled(false);
			}
		}
	}

	@Override
	public void endDrag(boolean dropped) {
		// A drag that was not dropped announces a null shortcut through DragController. The
		// empty flag then simply mirrors the dropped argument.
		if (!dropped) {
			DragController.getInstance().broadcastShortcutAdded(null);
		}

		if (cellNumber >= 0) {
			invalidate();
		}
		empty = dropped;
	}

	/**
	 * The source rule comes first. Folders and action widgets need an empty target, app and custom
	 * widgets need an empty target on page 1 or later, and plain app shortcuts are accepted even
	 * on an occupied cell. The target must also be placed in the grid, must not be inside a folder
	 * and must not hold any widget kind. Example: an app dragged onto an app cell on page 0 is
	 * accepted, while a widget dragged to an empty cell on page 0 is rejected.
	 */
	@Override
	public boolean acceptDrop(DragSource dragSource) {
		// can't drop onto the same cell from which it came
		return ((dragSource.isFolder() && isEmpty())
				|| ((dragSource.isWidget() || dragSource.isCustomWidget())
						&& isEmpty() && getPageNumber() > 0)
				|| (dragSource.isActionWidget() && isEmpty()) || (!dragSource
				.isFolder()
				&& !dragSource.isWidget()
				&& !dragSource.isActionWidget() && !dragSource.isCustomWidget()))
				&& cellNumber >= 0
				&& !isInsideFolder()
				&& !isWidget()
				&& !isActionWidget()
				&& !isCustomWidget()
				&& dragSource != this;
	}
	
	@Override
	public boolean canDrop(DragSource dragSource) {
		return acceptDrop(dragSource);
	}

	@Override
	public void onDrop(DragSource dragSource) {
		// The drop is bound here. onDragEnter only draws the drop indication.
		if (cellNumber >= 0 && dragSource != null) {
			// Every DragSource reaching a cell is cast to ViewCell, and its LaunchInfo tag is what
			// identifies an app source.
			ViewCell viewCell = (ViewCell) dragSource.getDragDropView();
			LaunchInfo launchInfo = (LaunchInfo) viewCell.getTag();
			App app = null;
			if (launchInfo != null) {
				app = AppApplication.getAppListManager().findApp(launchInfo.getPackageName(), launchInfo.getActivityName());
			}

			boolean isDragSourceFolder = viewCell.isFolder();
			boolean isDragDestEmpty = isEmpty();
			boolean isDragDestFolder = isFolder();
			boolean isDragSourceWidget = viewCell.isWidget();
			boolean isDragSourceActionWidget = viewCell.isActionWidget();
			boolean isDragSourceCustomWidget = viewCell.isCustomWidget();

            // First match wins. An app dropped on a folder rebinds this folder from its stored
            // shortcut, which refreshes the previews. A folder dropped on an empty cell binds the
            // folder shortcut still stored at the source's position. An app dropped onto a cell
            // holding another app matches no branch, so nothing is bound here.
            if ((!isDragDestEmpty && isDragDestFolder) && !isDragSourceFolder) {
                bindFolderAt(this);
            } else if ((isDragDestEmpty && isDragSourceFolder)) {
                bindFolderAt(viewCell);
            } else if ((isDragDestEmpty && !isDragSourceWidget && !isDragSourceActionWidget && !isDragSourceCustomWidget) && app != null) {
                bindApp(app);
            } else if ((isDragDestEmpty && isDragSourceWidget) || (viewCell.equals(this) && isDragSourceWidget)) {
                bindWidgetView(viewCell);
            } else if ((isDragDestEmpty && isDragSourceActionWidget) || (viewCell.equals(this) && isDragSourceActionWidget)) {
                bindActionWidgetAt(viewCell);
            } else if ((isDragDestEmpty && isDragSourceCustomWidget) || (viewCell.equals(this) && isDragSourceCustomWidget)) {
                handleCustomWidgetDrop(viewCell);
            }

			// Runs after the binding branches because they still read the source's position, flags
			// and widget views.
			if (viewCell.isRemovedAfterDrop() && !viewCell.equals(this)) {
				viewCell.clearCellContent();
			}
			finishDrop();
		}
	}

	/**
	 * Example with 4 columns: source cell 9 gives x = 9 % 4 = 1 and y = (9 - 1) / 4 = 2. Only a
	 * top-level shortcut at that page and position that is a FolderShortcut gets bound. Anything
	 * else leaves this cell unchanged.
	 */
	private void bindFolderAt(ViewCell dragSource) {
		int dragSourceCellNumber = dragSource.getCellNumber();
		int dragSourceX = dragSourceCellNumber % dragSource.getNumColumns();
		int dragSourceY = (dragSourceCellNumber - dragSourceX) / dragSource.getNumColumns();
		Shortcut shortcut = ShortcutRepository.getInstance().findShortcutAt(dragSource.getPageNumber(), dragSourceX, dragSourceY, AppShortcut.NO_FOLDER);
		if (shortcut instanceof FolderShortcut) {
			bindFolder((FolderShortcut) shortcut);
		}
	}

	/**
	 * Same position lookup as bindFolderAt, but binds only an ActionWidgetShortcut.
	 */
	private void bindActionWidgetAt(ViewCell dragSource) {
		int dragSourceCellNumber = dragSource.getCellNumber();
		int dragSourceX = dragSourceCellNumber % dragSource.getNumColumns();
		int dragSourceY = (dragSourceCellNumber - dragSourceX) / dragSource.getNumColumns();
		Shortcut shortcut = ShortcutRepository.getInstance().findShortcutAt(dragSource.getPageNumber(),
				dragSourceX, dragSourceY, AppShortcut.NO_FOLDER);
		if (shortcut instanceof ActionWidgetShortcut) {
			bindActionWidget((ActionWidgetShortcut) shortcut);
		}
	}

	/**
	 * A drop back onto the same cell restores the flags and re-attaches its own widget content.
	 * Otherwise the source's widget children are removed first, and a fresh view is inflated here
	 * from the stored CustomWidgetShortcut.
	 */
	private void handleCustomWidgetDrop(ViewCell viewCell) {
		if (viewCell.equals(this)) {
			empty = false;
			folder = false;
			actionWidget = false;
			widget = false;
			customWidget = true;
			bindWidgetContent(viewCell);
			setOnLongClickListener(DragController.getInstance());
		} else {
			int dragSourceCellNumber = viewCell.getCellNumber();
			int dragSourceX = dragSourceCellNumber % viewCell.getNumColumns();
			int dragSourceY = (dragSourceCellNumber - dragSourceX) / viewCell.getNumColumns();
			Shortcut shortcut = ShortcutRepository.getInstance().findShortcutAt(viewCell.getPageNumber(),
					dragSourceX, dragSourceY, AppShortcut.NO_FOLDER);
			if (shortcut instanceof CustomWidgetShortcut) {
				viewCell.clearCustomWidget();
				bindCustomWidget((CustomWidgetShortcut) shortcut);
			}
		}
	}
	
	/**
	 * A null app leaves the cell untouched. The flags are set whenever app is non-null, but icons,
	 * label, listeners and tag are only applied when the layout has a folder_icon_layout.
	 */
	public void bindApp(App app) {
		if (app != null) {
			empty = false;
			folder = false;
			widget = false;
			actionWidget = false;
			customWidget = false;
			
			ViewGroup appIconLayout = (ViewGroup) findViewById(R.id.app_icon_layout);
			ViewGroup folderIconLayout = (ViewGroup) findViewById(R.id.folder_icon_layout);
			ImageView appIcon = (ImageView) findViewById(R.id.img_app_icon);
	
			if (appIconLayout != null) {
				appIconLayout.setVisibility(View.VISIBLE);
			}

			if (folderIconLayout != null) {
				folderIconLayout.setVisibility(View.GONE);

				ImageView appBackground = (ImageView) findViewById(R.id.img_app_background);
				if(appBackground != null) {
					IconLoader.getInstance().loadThemedIcon(app, appBackground);
				}
				
				// Loads the main icon and the themed background into their ImageViews through
				// IconLoader.
				loadAppIcons(appBackground, appIcon, app);

				TextView appName =  (TextView) findViewById(R.id.txt_app_name);
				if (appName != null) {
					appName.setText(app.getLabel());
				}
				setOnLongClickListener(DragController.getInstance());
				
				setOnClickListener(new AppLaunchClickListener());
				
				LaunchInfo launchInfo = new LaunchInfo(app.getPackageName(), app.getActivityName());
				// The LaunchInfo tag is what onDrop reads to look up the App when this cell is a
				// drag source.
				setTag(launchInfo);
			}
		}
	}

	/**
	 * clearCellContent runs first, so the flags and listeners left by earlier content are reset
	 * and only actionWidget and empty are set afterwards.
	 */
	public void bindActionWidget(final ActionWidgetShortcut shortcut) {
		clearCellContent();
		if (shortcut != null) {
			empty = false;
			actionWidget = true;
			customWidget = false;
			ViewGroup appIconLayout = (ViewGroup) findViewById(R.id.app_icon_layout);
			ViewGroup folderIconLayout = (ViewGroup) findViewById(R.id.folder_icon_layout);
			ImageView appIcon = (ImageView) findViewById(R.id.img_app_icon);
			if (appIconLayout != null) {
				appIconLayout.setVisibility(View.VISIBLE);
			}

			if (folderIconLayout != null) {
				folderIconLayout.setVisibility(View.GONE);
				final Context context = getContext();
                // A stored custom image wins. Otherwise the widget's preview drawable is loaded
                // from its package by numeric resource id, and only while the context is still
                // alive, so Glide is not started for a finished activity.
                Bitmap bitmap = AppUtils.bytesToBitmap(shortcut.getCustomImageBytes());
				if (bitmap != null) {
					appIcon.setImageBitmap(bitmap);
				} else if (AppUtils.isContextAlive(context)) {
					// load the corresponding preview image
					String iconUri = String.format("android.resource://%s/%d", shortcut.getPackageName(),
						shortcut.getPreviewImage());
					Glide.with(context)
						.load(Uri.parse(iconUri))
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.into(appIcon);
				}

				TextView appName =  (TextView) findViewById(R.id.txt_app_name);
				if (appName != null) {
					appName.setText(shortcut.getName());
				}
				setOnLongClickListener(DragController.getInstance());

				// The stored launcher intent is parsed from its URI form on each click. A bad URI
				// or a missing activity is logged rather than thrown.
				setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String intent = shortcut.getLauncherIntent();
						try {
							context.startActivity(Intent.parseUri(intent, 0));
						} catch (URISyntaxException | ActivityNotFoundException e) {
							Log2.logError("Error to launch Action Widget!", e);
						}
					}
				});
			}
		}
	}

	/**
	 * ShortcutWidgetFactory picks the view type from the shortcut's type and inflates it against
	 * widget_layout. Because the result is not a ViewCell, bindWidgetContent replaces the layout's
	 * children with it and stores it as widgetView for touch forwarding.
	 */
	public void bindCustomWidget(CustomWidgetShortcut shortcut) {
		if (shortcut != null) {
			empty = false;
			folder = false;
			actionWidget = false;
	        widget = false;
	        customWidget = true;
			LayoutInflater inflater = LayoutInflater.from(getContext());
			ViewGroup widgetLayout = (ViewGroup) findViewById(R.id.widget_layout);
			View widget = ShortcutWidgetFactory.create(shortcut.getType()).inflate(inflater, widgetLayout);
			
			bindWidgetContent(widget);
			setOnLongClickListener(DragController.getInstance());
		}
	}
	
	/**
	 * Accepts either a new WidgetHostView or the source ViewCell of a move. In a move, the host
	 * reference is taken from the source and nulled there, except when the source is this cell.
	 */
	public void bindWidgetView(View view) {
		if (view != null) {
			empty = false;
			folder = false;
			actionWidget = false;
	        customWidget = false;
	        widget = true;
            if (view instanceof WidgetHostView) {
                widgetHost = (WidgetHostView) view;
            } else if (view instanceof ViewCell) {
                widgetHost = ((ViewCell) view).getWidgetHost();
                if (view != this) {
                    ((ViewCell) view).clearWidgetHost();
                }
            }
			bindWidgetContent(view);
			setOnLongClickListener(DragController.getInstance());
		}
	}
	
	/**
	 * Sizes are in pixels and non-positive values are ignored. The host must already have layout
	 * params, which it gets once it is added to a parent.
	 */
	public void resizeWidget(int width, int height) {
		if (widgetHost != null && width > 0 && height > 0) {
			widgetHost.getLayoutParams().width = width;
			widgetHost.getLayoutParams().height = height;
			widgetHost.requestLayout();
		}
	}
	
	private WidgetHostView getWidgetHost() {
		return widgetHost;
	}

	private void clearWidgetHost() {
		widgetHost = null;
	}

	/**
	 * Drops the custom widget view and its container children but leaves the type flags untouched.
	 */
	private void clearCustomWidget() {
		widgetView = null;
		ViewGroup widgetLayout = (ViewGroup) findViewById(R.id.widget_layout);
		if (widgetLayout != null) {
			widgetLayout.removeAllViews();
		}
	}

	/**
	 * Two paths. When view is a ViewCell, the first child of its widget_layout is moved here, the
	 * source is marked empty, and a WidgetHostView is pointed at this cell as its container. Any
	 * other view is added directly after the current children are removed.
	 */
	private void bindWidgetContent(View view) {
		if (view != null) {
			ViewGroup content = (ViewGroup) view.findViewById(R.id.widget_layout);
			View contentChild = null;
			if (content != null) {
				contentChild = content.getChildAt(0);
			}
			ViewGroup widgetLayout = (ViewGroup) findViewById(R.id.widget_layout);
            if (view instanceof ViewCell) {
                if (content != null && contentChild != null) {
                    ((ViewCell) view).setEmpty(true);
                    widgetLayout.setVisibility(View.VISIBLE);
                    if (contentChild instanceof WidgetHostView) {
                        ((WidgetHostView) contentChild).setContainerView(this);
                    }
                    // A View can have only one parent, so the child is detached from the source
                    // before addView. Otherwise addView throws IllegalStateException. Children
                    // after index 0 are discarded.
                    content.removeAllViews();
                    widgetLayout.removeAllViews();
                    widgetLayout.addView(contentChild);
                }
            } else if (widgetLayout != null){
                // Callers set empty to false before this, so this plays the shrink animation,
                // which ends with the indicator transparent.
                updateFolderIndication();
                widgetLayout.removeAllViews();
                if (view instanceof WidgetView) {
                    widgetView = (WidgetView) view;
                    widgetView.setContainerView(this);
                }
                widgetLayout.addView(view);
            }
		}
	}
	
	private void loadAppIcons(ImageView appBackground, ImageView appIcon, final App app) {
		if (appIcon != null) {
			IconLoader.getInstance().loadAppIcon(app, appIcon);
		}

		if (appBackground != null) {
			IconLoader.getInstance().loadThemedIcon(app, appBackground);
		}
	}

	/**
	 * Folder previews are filled in reverse: slot 1 shows the folder app at position 2, slot 2
	 * position 1, and slot 3 position 0. A slot stays blank when its views are missing or that
	 * position has no app.
	 */
	public void bindFolder(FolderShortcut shortcut) {
		clearCellContent();
		if (shortcut != null) {
			empty = false;
			folder = true;
			ViewGroup appIconLayout = (ViewGroup) findViewById(R.id.app_icon_layout);
			ViewGroup folderIconLayout = (ViewGroup) findViewById(R.id.folder_icon_layout);
			ImageView folderBackground = (ImageView) findViewById(R.id.img_folder_background);
			ImageView folderIcon1 = (ImageView) findViewById(R.id.img_folder_icon_1);
			ImageView folderIcon2 = (ImageView) findViewById(R.id.img_folder_icon_2);
			ImageView folderIcon3 = (ImageView) findViewById(R.id.img_folder_icon_3);
			ImageView folderBackgroundIcon1 = (ImageView) findViewById(R.id.img_folder_background_icon_1);
			ImageView folderBackgroundIcon2 = (ImageView) findViewById(R.id.img_folder_background_icon_2);
			ImageView folderBackgroundIcon3 = (ImageView) findViewById(R.id.img_folder_background_icon_3);

			if (appIconLayout != null) {
				appIconLayout.setVisibility(View.GONE);
			}
			
			if (folderIconLayout != null) {
				folderIconLayout.setVisibility(View.VISIBLE);
			}

			if(folderBackground != null) {
				IconLoader.getInstance().loadFolderBackground(folderBackground);
			}
			if (folderIcon1 != null && folderBackgroundIcon1 != null) {
				AppShortcut appShortcut = ShortcutRepository.getInstance()
						.findFolderAppAt(shortcut.getId(), 2);
				if (appShortcut != null) {
					App app = AppApplication.getAppListManager().findApp(appShortcut.getPackageName(),
							appShortcut.getActivityName());
					loadAppIcons(folderBackgroundIcon1, folderIcon1, app);
				}
			}

			if (folderIcon2 != null && folderBackgroundIcon2 != null) {
				AppShortcut appShortcut = ShortcutRepository.getInstance()
						.findFolderAppAt(shortcut.getId(), 1);
				if (appShortcut != null) {
					App app = AppApplication.getAppListManager().findApp(appShortcut.getPackageName(),
							appShortcut.getActivityName());
					loadAppIcons(folderBackgroundIcon2, folderIcon2, app);
				}
			}

			if (folderIcon3 != null && folderBackgroundIcon3 != null) {
				AppShortcut appShortcut = ShortcutRepository.getInstance().findFolderAppAt(shortcut.getId(), 0);
				if (appShortcut != null) {
					App app = AppApplication.getAppListManager().findApp(appShortcut.getPackageName(),
							appShortcut.getActivityName());
					loadAppIcons(folderBackgroundIcon3, folderIcon3, app);
				}
			}

			TextView appName = (TextView) findViewById(R.id.txt_app_name);
			if (appName != null) {
				String folderName = shortcut.getName();
				// A null or empty folder name falls back to the default name string resource.
				if (TextUtils.isEmpty(folderName)) {
					appName.setText(R.string.folder_default_name);
				} else {
					appName.setText(folderName);
				}
			}
			setOnClickListener(new FolderOpenClickListener(getContext(), shortcut.getId()));

			setOnLongClickListener(DragController.getInstance());
			// Registers for repository changes so update() can rebind this folder. clearViews
			// deregisters, and bindFolder's clearCellContent runs it first, so repeated binds do
			// not stack registrations.
			ShortcutRepository.getInstance().addObserver(this);
		}
	}

    /**
     * The state of an empty cell. insideFolder, spans and the widget references are left as they
     * are.
     */
    private void resetState() {
        empty = true;
        folder = false;
        widget = false;
        actionWidget = false;
        customWidget = false;
    }


    /**
     * With resetFlags false the type flags are kept, so a widget cell can still be recognised
     * while it is hidden.
     */
    public void hideWidgetLayout(boolean resetFlags) {
		ViewGroup widgetLayout = (ViewGroup) findViewById(R.id.widget_layout);
		if (widgetLayout != null) {
			widgetLayout.setVisibility(View.GONE);
		}
        clearViews(resetFlags);
        updateFolderIndication();
	}
    /**
     * Removes widget children first, then resets flags and views. Because empty is now true,
     * updateFolderIndication simply makes the indicator transparent.
     */
    public void clearWidget() {
        ViewGroup widgetLayout = (ViewGroup) findViewById(R.id.widget_layout);
        if (widgetLayout != null) {
            widgetLayout.removeAllViews();
        }
        clearCellContent();
        updateFolderIndication();
    }
    public void clearCellContent() {
        clearViews(true);
    }

    /**
     * Views and listeners are always cleared, the type flags only with resetFlags.
     */
    private void clearViews(boolean resetFlags) {
        if (resetFlags) {
            resetState();
        }
        ViewGroup appIconLayout = (ViewGroup) findViewById(R.id.app_icon_layout);
        ViewGroup folderIconLayout = (ViewGroup) findViewById(R.id.folder_icon_layout);
        ImageView appIcon = (ImageView) findViewById(R.id.img_app_icon);
        ImageView folderBackground = (ImageView) findViewById(R.id.img_folder_background);
        ImageView appBackground = (ImageView) findViewById(R.id.img_app_background);
        ImageView folderIcon1 = (ImageView) findViewById(R.id.img_folder_icon_1);
        ImageView folderIcon2 = (ImageView) findViewById(R.id.img_folder_icon_2);
        ImageView folderIcon3 = (ImageView) findViewById(R.id.img_folder_icon_3);
        ImageView folderBackgroundIcon1 = (ImageView) findViewById(R.id.img_folder_background_icon_1);
        ImageView folderBackgroundIcon2 = (ImageView) findViewById(R.id.img_folder_background_icon_2);
        ImageView folderBackgroundIcon3 = (ImageView) findViewById(R.id.img_folder_background_icon_3);

        if (appIconLayout != null) {
            appIconLayout.setVisibility(View.GONE);
        }
        if (folderIconLayout != null) {
            folderIconLayout.setVisibility(View.GONE);
        }
        if (appIcon != null) {
            // The transparent placeholder blanks the view at once, and Glide.clear cancels any
            // pending load so a late request cannot paint an old icon into a reused cell.
            appIcon.setImageResource(android.R.color.transparent);
			Glide.clear(appIcon);
		}
        if (appBackground != null) {
            appBackground.setImageResource(android.R.color.transparent);
			Glide.clear(appBackground);
		}
        if (folderBackground != null) {
            folderBackground.setImageResource(android.R.color.transparent);
			Glide.clear(folderBackground);
		}

        if (folderIcon1 != null) {
            folderIcon1.setImageResource(android.R.color.transparent);
			Glide.clear(folderIcon1);
		}

        if (folderIcon2 != null) {
            folderIcon2.setImageResource(android.R.color.transparent);
			Glide.clear(folderIcon2);
		}
        if (folderIcon3 != null) {
            folderIcon3.setImageResource(android.R.color.transparent);
			Glide.clear(folderIcon3);
		}

        if (folderBackgroundIcon1 != null) {
            folderBackgroundIcon1.setImageResource(android.R.color.transparent);
			Glide.clear(folderBackgroundIcon1);
		}
        if (folderBackgroundIcon2 != null) {
            folderBackgroundIcon2.setImageResource(android.R.color.transparent);
			Glide.clear(folderBackgroundIcon2);
		}
        if (folderBackgroundIcon3 != null) {
            folderBackgroundIcon3.setImageResource(android.R.color.transparent);
			Glide.clear(folderBackgroundIcon3);
		}
        TextView appName =  (TextView) findViewById(R.id.txt_app_name);
        if (appName != null) {
            appName.setText("");
        }
        // An empty cell's long press goes to onLongClick here instead of starting a drag, and taps
        // do nothing.
        setOnLongClickListener(this);
        setOnClickListener(null);
        // Removing an observer that was never added has no effect, so this runs for every cell
        // type.
        ShortcutRepository.getInstance().deleteObserver(this);
    }
	
	/**
	 * An occupied cell receiving a non-folder source grows the folder indication, offering to
	 * group the items. An empty cell, or any folder source, shows the source's cached shadow as a
	 * landing preview. Cells inside folders show nothing.
	 */
	@Override
	public void onDragEnter(DragSource dragSource) {
		if (cellNumber >= 0 && dragSource != null && !isInsideFolder()) {
			ViewCell dragSrcCell = (ViewCell) dragSource.getDragDropView();
            boolean isDragFolder = dragSrcCell.isFolder();
            if (!empty && !isDragFolder ) {
                animateFolderIndication(true);
            } else {
                setBackgroundDropTarget(dragSrcCell.getBackGroundShortcutBitmap());
            }
		}
	}

    /**
     * A new AnimatorSet is loaded on each call, so no listeners carry over between calls. The
     * shrink path resets the background and scale on both end and cancel, so the next grow starts
     * from scale 1 and transparent.
     */
    private void animateFolderIndication(boolean growIn) {
        final View indicatorView = findViewById(R.id.folder_indication);
        if (indicatorView != null) {
            if (growIn) {
                AnimatorSet scaleUp = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(), R.animator.folder_indication_scale_up);
                scaleUp.removeAllListeners();
                scaleUp.setTarget(indicatorView);
                indicatorView.setBackgroundResource(R.drawable.folder_indication);
                scaleUp.start();
            } else {
                AnimatorSet scaleDown = (AnimatorSet)AnimatorInflater.loadAnimator(getContext(), R.animator.folder_indication_scale_down);
                scaleDown.removeAllListeners();
                scaleDown.setTarget(indicatorView);
                scaleDown.start();
                scaleDown.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        indicatorView.setBackgroundColor(Color.TRANSPARENT);
                        indicatorView.setScaleX(1);
                        indicatorView.setScaleY(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        indicatorView.setBackgroundColor(Color.TRANSPARENT);
                        indicatorView.setScaleX(1);
                        indicatorView.setScaleY(1);
                    }
                });
            }
        }
    }

    /**
     * Restores the indicator when a drag leaves this cell without dropping.
     */
    @Override
    public void onDragExit() {
        if (cellNumber >= 0) {
            updateFolderIndication();
        }
    }

    /**
     * A null bitmap, as from a source whose shadow could not be built, leaves the indicator as it
     * was.
     */
    private void setBackgroundDropTarget(Bitmap dragSrcBitmap) {
    	View indicatorView = findViewById(R.id.folder_indication);
		if (dragSrcBitmap != null && indicatorView != null) {
			indicatorView.setBackground(new BitmapDrawable(getResources(), dragSrcBitmap));
		}
	}
	
	/**
	 * An empty cell clears the indicator at once. An occupied one plays the shrink animation,
	 * which also ends transparent.
	 */
	void updateFolderIndication() {
		View indicatorView = findViewById(R.id.folder_indication);
        if (isEmpty()) {
            if (indicatorView != null) {
            	indicatorView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            animateFolderIndication(false);
        }
	}

	/**
	 * Called after every accepted drop to hide the indicator and release this cell's shadow
	 * bitmap.
	 */
	private void finishDrop() {
		updateFolderIndication();
		backgroundBitmap = null;
	}

	/**
	 * Fits the shadow to the cell's current size, so the cell must already be laid out with a
	 * non-zero width and height.
	 */
	protected Bitmap createDragShadow(Bitmap sourceBitmap) {
        return createShadowBitmap(sourceBitmap, getWidth(), getHeight());
    }

	/**
	 * Fits the width first, then clamps the height while keeping the aspect ratio, using integer
	 * division. Example: a 100x50 source in a 200x150 cell gives 200x100. A 50x100 source gives
	 * 200x400, which is clamped to 75x150.
	 */
	protected Bitmap createShadowBitmap(Bitmap sourceBitmap, int availableWidth, int availableHeight) {
		Bitmap createdBitmap = null;
		if (sourceBitmap != null) {
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();
            int targetWidth = width == 0 ? 0 : availableWidth;
            int targetHeight = width == 0 ? 0 : targetWidth * height / width;          

            if (targetHeight > availableHeight) {
                targetHeight = availableHeight;
                targetWidth = availableHeight * width / height;
            }
            
            createdBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

            // The inner image is 10 px smaller than the canvas, leaving a 5 px margin on each side
            // for the 5 px outer blur. It is drawn at the blur offset plus 5.
            targetWidth = targetWidth - 10;
            targetHeight = targetHeight - 10;
            Bitmap intermediateBitmap = BitmapUtils.scaleToSize(sourceBitmap, targetWidth, targetHeight);

            Canvas canvas = new Canvas(createdBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Paint blurPaint = new Paint();
            blurPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.OUTER));
            int[] offsetXY = new int[2];
            // extractAlpha with an OUTER blur keeps only the glow outside the icon's shape and
            // reports, in offsetXY, where the enlarged mask sits relative to the source. Painting
            // it white yields a white halo in the icon's outline.
            intermediateBitmap = intermediateBitmap.extractAlpha(blurPaint, offsetXY);

            Paint whitePaint = new Paint();
            whitePaint.setColor(Color.WHITE);
            canvas.drawBitmap(intermediateBitmap, offsetXY[0] + 5, offsetXY[1] + 5, whitePaint);
		}
		return createdBitmap;
	}

	public Point getTouchPoint() {
		return touchPoint;
	}

	public void setTouchPoint(Point touchPoint) {
		this.touchPoint = touchPoint;
	}
	
	/**
	 * Spans below 1 are reported as 1.
	 */
	public int getCellSpanX() {
		return cellSpanX >= 1 ? cellSpanX : 1;
	}

	public void setCellSpanX(int cellSpanX) {
		this.cellSpanX = cellSpanX;
	}

	public int getCellSpanY() {
		return cellSpanY >= 1 ? cellSpanY : 1;
	}

	public void setCellSpanY(int cellSpanY) {
		this.cellSpanY = cellSpanY;
	}
	
	/**
	 * Converts the cell under the finger into the widget's top-left cell, using which span cell of
	 * the widget was touched. Example: 2x2 widget sized 200x200, touch at (150, 40), 4 columns,
	 * index 10: offsets are 1 and 0, so (2,2) becomes (1,2), which is index 9. Results are clamped
	 * at column and row 0. The index is returned unchanged without a touch point or with zero
	 * sizes.
	 */
	public int adjustCellIndex(int cellIndex) {
		if (touchPoint != null && getWidth() > 0 && cellSpanX > 0 && getHeight() > 0 && cellSpanY > 0) {
			int touchCellXOffset = touchPoint.x / (getWidth() / cellSpanX);
			int touchCellYOffset = touchPoint.y / (getHeight() / cellSpanY);

			int dragTargetX = cellIndex % getNumColumns();
			int dragTargetY = (cellIndex - dragTargetX) / getNumColumns();

			dragTargetX -= touchCellXOffset;
			dragTargetX = dragTargetX < 0 ? 0 : dragTargetX;
			dragTargetY -= touchCellYOffset;
			dragTargetY = dragTargetY < 0 ? 0 : dragTargetY;
			cellIndex = dragTargetY * getNumColumns() + dragTargetX;
		}
		return cellIndex;
	}
	
	public int getNumColumns() {
		return numColumns;
	}

	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
	}

	@Override
	public boolean isFolder() {
		return folder;
	}

    @Override
    public boolean isWidget() {
        return widget;
    }

    @Override
    public boolean isActionWidget() {
    	return actionWidget;
    }

    /**
     * Info and uninstall need an app's LaunchInfo tag, which action and custom widgets lack.
     */
    public boolean isToolRestricted() {
    	return actionWidget || customWidget;
    }

    /**
     * An action widget shows its widget preview as the icon, so its drag shadow is fitted to the
     * cell area.
     */
    public boolean isLargeIcon() {
    	return actionWidget;
    }
    
    @Override
    public boolean isCustomWidget() {
		return customWidget;
	}

	/**
	 * The setIs* methods only change flags. Views and listeners are not touched, so they must
	 * match the bound content.
	 */
	public void setIsCustomWidget(boolean customWidget) {
		this.customWidget = customWidget;
	}
    
    public void setIsActionWidget(boolean actionWidget) {
    	this.actionWidget = actionWidget;
    }

	public void setIsWidget(boolean widget) {
		this.widget = widget;
	}
	
	@Override
	public boolean isInsideFolder() {
		return insideFolder;
	}

	@Override
	public void setIsFolder(boolean folder) {
		this.folder = folder;
	}
	
	public void setIsInsideFolder(boolean insideFolder) {
		this.insideFolder = insideFolder;
	}

    @Override
    public boolean isEmpty() {
        return empty;
    }

    /**
     * bindWidgetContent uses this to free the source cell once its widget child has been moved
     * away.
     */
    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    /**
     * Restores the indicator for every placed cell when a drag finishes.
     */
    @Override
	public void onDragEnd() {
        if (cellNumber >= 0) {
            updateFolderIndication();
        }
	}

	/**
	 * Observer callbacks may arrive on any thread, so the work is posted to the view's UI thread.
	 * Updates are matched by page and x/y derived from this cell's number. A FolderShortcut there
	 * rebinds the folder, and a top-level AppShortcut there rebinds the cell as an app. Other data
	 * is ignored.
	 */
	@Override
	public void update(Observable observable, final Object data) {
        post(new Runnable() {

            @Override
            public void run() {
                int cellNumberAtReference = getCellNumber();
                int cellXAtReference = cellNumberAtReference % getNumColumns();
                int cellYAtReference = (cellNumberAtReference - cellXAtReference) / getNumColumns();
                if (data instanceof FolderShortcut) {
                    FolderShortcut shortcut = (FolderShortcut) data;
                    // Example with 4 columns: cell 6 matches a shortcut at x 2, y 1 on the same
                    // page.
                    if (cellXAtReference == shortcut.getPositionX() && cellYAtReference == shortcut.getPositionY()
                            && pageNumber == shortcut.getPageNumber()) {
                        bindFolder(shortcut);
                    }
                } else if (data instanceof AppShortcut) {
                    AppShortcut shortcut = (AppShortcut) data;
                    if (cellXAtReference == shortcut.getPositionX() && cellYAtReference == shortcut.getPositionY()
                            && pageNumber == shortcut.getPageNumber() && shortcut.getFolderId() == AppShortcut.NO_FOLDER) {
                        App app = AppApplication.getAppListManager().findApp(shortcut.getPackageName(),
                                shortcut.getActivityName());
                        bindApp(app);
                    }
                }
            }
        });
	}
	
	/**
	 * Only records the touch point for widget cells. Returning false never steals events from the
	 * children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isWidget() || isCustomWidget()) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					setTouchPoint(new Point((int) ev.getX(), (int) ev.getY()));
					break;
				}

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					setTouchPoint(null);
					break;
				}
			}
		}
		return false;
	}
	
	/**
	 * Move, up and cancel events go to the widget host or the custom widget view in cell-local
	 * coordinates. ACTION_DOWN is not forwarded. Default handling still runs afterwards, so clicks
	 * and long clicks keep working.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isWidget() && widgetHost != null) {
			switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    widgetHost.onTouchUp();
                    break;
                case MotionEvent.ACTION_MOVE:
                    widgetHost.onTouchMove(event.getX(), event.getY());
                    break;
			}
		} else if (isCustomWidget() && widgetView != null) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					widgetView.onTouchUp();
					break;
				case MotionEvent.ACTION_MOVE:
					widgetView.onTouchMove(event.getX(), event.getY());
					break;
			}
		}

		return super.onTouchEvent(event);
	}

    /**
     * Active while the cell is empty. It sends a local broadcast with the launcher's long-click
     * action and returns true so the event counts as consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        Intent intent = new Intent("com.drabeza.movilelauncher.action_LONG_CLICK");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        return true;
    }
}
