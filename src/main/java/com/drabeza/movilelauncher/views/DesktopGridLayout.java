/*
 * Lays out one desktop page as a grid whose row 0 and column 0 are reserved and filled with
 * zero-size spacers, so shortcut positions map onto rows and columns shifted by one. Shortcuts
 * become ViewCell children, and a cell that already carries the same relative number is reused.
 * placeShortcut stamps each cell with the page number stored by initPage. When onMeasure sees a
 * new size, relayoutCells recomputes each spacer's and cell's width and height from the cell
 * number it carries.
 */
package com.drabeza.movilelauncher.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.Space;

import com.drabeza.movilelauncher.AppApplication;
import com.drabeza.movilelauncher.exceptions.HostNotRegisteredException;
import com.drabeza.movilelauncher.models.App;
import com.drabeza.movilelauncher.models.db.ActionWidgetShortcut;
import com.drabeza.movilelauncher.models.db.AppShortcut;
import com.drabeza.movilelauncher.models.db.CustomWidgetShortcut;
import com.drabeza.movilelauncher.models.db.FolderShortcut;
import com.drabeza.movilelauncher.models.db.Shortcut;
import com.drabeza.movilelauncher.models.db.WidgetShortcut;
import com.drabeza.movilelauncher.util.Log2;
import com.drabeza.movilelauncher.widget.WidgetHostManager;
import com.themeboxapp.launcher.R;

import java.util.List;

public class DesktopGridLayout extends GridLayout {
    /**
     * Last measured size. Both start at 0, so the first measure with a real size always triggers a
     * relayout.
     */
    private int width = 0;
    private int height = 0;
    private int pageNumber = 0;

    public DesktopGridLayout(Context context) {
        super(context);
    }

    public DesktopGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DesktopGridLayout(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
    }

    /**
     * Adds spacers across all of row 0, then down column 0 starting at row 1, so the corner slot
     * gets one spacer, not two. With 5 columns and 6 rows that is 5 + 5 = 10 spacers.
     */
    public void initPage(int pageNumber) {
        final int numRows = getRowCount();
        final int numColumns = getColumnCount();
        this.pageNumber = pageNumber;

        for (int x = 0; x < numColumns; ++x) {
            this.addView(createSpacer(0, x));
        }

        for (int y = 1; y < numRows; ++y) {
            this.addView(createSpacer(y, 0));
        }
    }

    protected boolean hasReservedRowColumn() {
        return true;
    }

    protected int getRelativeColumnCount() {
        // Counts only the columns that shortcuts can use. With 5 columns and a reserved column
        // this is 4.
        return hasReservedRowColumn() ? getColumnCount() - 1 : getColumnCount();
    }

    protected int getRelativeRowCount() {
        return hasReservedRowColumn() ? getRowCount() - 1 : getRowCount();
    }

    /**
     * The tag stores the spacer's full-grid cell number, which relayoutCells reads back to resize
     * it. While row 0 and column 0 are reserved, the spacer is 0 wide or 0 high.
     */
    protected View createSpacer(int row, int column) {
        Space space = new Space(getContext());
        int cellNumber = layoutCell(space, row, column, 1, 1);
        space.setTag(cellNumber);
        return space;
    }

    /**
     * The cell starts empty and is only laid out here, not added; placeShortcut adds it.
     */
    protected ViewCell createCell(LayoutInflater inflater, int row, int column, int xSpan, int ySpan) {
        ViewCell cell = (ViewCell) inflater
            .inflate(R.layout.shotcut_item, this, false);
        // The cell gets the relative column count, matching the numbering placeShortcut uses.
        cell.setNumColumns(getRelativeColumnCount());
        cell.setIsInsideFolder(false);
        cell.setEmpty(true);
        cell.setRemovedAfterDrop(true);

        layoutCell(cell, row, column, xSpan, ySpan);

        return cell;
    }

    /**
     * Returns the full-grid number row × columns + column and clips each span at the right and
     * bottom edges. In a 5-column grid, a 3-wide span at column 3 shrinks to 2. Existing params
     * are copied, so other fields from the inflated layout are kept.
     */
    protected int layoutCell(View child, int row, int column, int xSpan, int ySpan) {
        int cellNumber = getColumnCount() * row + column;
        xSpan = Math.min(xSpan, getColumnCount() - column);
        ySpan = Math.min(ySpan, getRowCount() - row);

        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        GridLayout.LayoutParams gridLayoutParams;
        if (layoutParams != null) {
            gridLayoutParams = new GridLayout.LayoutParams(layoutParams);
        } else {
            gridLayoutParams = new GridLayout.LayoutParams();
        }
        gridLayoutParams.rowSpec = spec(row, ySpan);
        gridLayoutParams.columnSpec = spec(column, xSpan);
        // Before the first measure, width and height are 0, so new children start at size 0 until
        // relayoutCells runs.
        gridLayoutParams.width = getSpanWidth(cellNumber, xSpan);
        gridLayoutParams.height = getSpanHeight(cellNumber, ySpan);
        child.setLayoutParams(gridLayoutParams);
        return cellNumber;
    }

    public void addShortcuts(List<Shortcut> shortcuts) {
        // A null or empty list adds nothing.
        if (shortcuts != null && shortcuts.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (Shortcut shortcut : shortcuts) {
                placeShortcut(inflater, shortcut);
            }
        }
    }

    private void placeShortcut(LayoutInflater inflater, Shortcut shortcut) {
        // Positions exclude the reserved row and column. On a 5-column grid, X 2 and Y 1 give
        // relative number 1 × 4 + 2 = 6, placed at row 2, column 3.
        int cellNumber = shortcut.getPositionY() * getRelativeColumnCount() + shortcut.getPositionX();
        int row = shortcut.getPositionY() + 1;
        int column = shortcut.getPositionX() + 1;
        int xSpan = 1;
        int ySpan = 1;

        // Only widget and custom widget shortcuts take their span from the shortcut; all others
        // stay 1x1.
        if (shortcut instanceof WidgetShortcut) {
            xSpan = ((WidgetShortcut) shortcut).getSpanX();
            ySpan = ((WidgetShortcut) shortcut).getSpanY();
        } else if (shortcut instanceof CustomWidgetShortcut) {
            xSpan = ((CustomWidgetShortcut) shortcut).getSpanX();
            ySpan = ((CustomWidgetShortcut) shortcut).getSpanY();
        }

        // Cells keep relative numbers, so the lookup compares against those. A match is cleared
        // and laid out again in place instead of a second view being added.
        ViewCell cell = findCellByNumber(cellNumber);
        if (cell != null) {
            cell.clearCellContent();
            layoutCell(cell, row, column, xSpan, ySpan);
        } else {
            cell = createCell(inflater, row, column, xSpan, ySpan);
            addView(cell);
        }
        // Set after layout, so the cell holds the relative number that findCellByNumber and
        // toAbsoluteCellNumber expect.
        cell.setCellNumber(cellNumber);
        cell.setPageNumber(pageNumber);

        if (shortcut instanceof AppShortcut) {
            AppShortcut appShortcut = (AppShortcut) shortcut;
            App app = AppApplication.getAppListManager().findApp(appShortcut.getPackageName(), appShortcut.getActivityName());
            // If the app is not in the app list, the cell gets no app binding and keeps its
            // cleared or empty content.
            if (app != null) {
                cell.setFolderId(appShortcut.getFolderId());
                cell.bindApp(app);
            }
        } else if (shortcut instanceof FolderShortcut) {
            cell.bindFolder((FolderShortcut) shortcut);
        } else if (shortcut instanceof WidgetShortcut) {
            WidgetShortcut widgetShortcut = (WidgetShortcut) shortcut;
            // The span is stored on the cell so that relayoutCells later sizes the widget across
            // all of its slots.
            cell.setCellSpanX(widgetShortcut.getSpanX());
            cell.setCellSpanY(widgetShortcut.getSpanY());
            try {
                // If the widget host is not registered, the error is logged and the cell stays
                // without a widget view.
                WidgetHostManager.getInstance().createViewDelayed(
                    widgetShortcut.getWidgetId(),
                    cell,
                    0
                );
            } catch (HostNotRegisteredException e) {
                Log2.logError("Unable do create app widget view", e);
            }
        } else if (shortcut instanceof ActionWidgetShortcut) {
            final ActionWidgetShortcut actionShortcut = (ActionWidgetShortcut) shortcut;
            final ViewCell target = cell;
            // Binding is posted to the cell's queue, so it runs after placeShortcut returns and
            // the cell has been added.
            cell.post(new Runnable() {
                @Override
                public void run() {
                    target.bindActionWidget(actionShortcut);

                }
            });

        } else if (shortcut instanceof CustomWidgetShortcut) {
            CustomWidgetShortcut customWidget = (CustomWidgetShortcut) shortcut;
            cell.setCellSpanX(customWidget.getSpanX());
            cell.setCellSpanY(customWidget.getSpanY());
            cell.bindCustomWidget(customWidget);
        }
    }

    /**
     * Scans the children in order, skipping spacers. The first ViewCell with this relative number
     * wins, and null comes back if none matches.
     */
    public ViewCell findCellByNumber(int cellNumber) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View view = getChildAt(i);
            if (view instanceof ViewCell) {
                ViewCell viewCell = ((ViewCell) view);
                if (cellNumber == viewCell.getCellNumber()) {
                    return viewCell;
                }
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Relayout runs only when the size differs from the last one. The second measure lets the
        // new child sizes take effect in the same pass.
        if (widthSize != width || heightSize != height) {
            width = widthSize;
            height = heightSize;
            relayoutCells();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Example with width 1081 and 5 columns, one reserved: column 0 gets 0 and integer division
     * gives 270 to columns 1 to 3. Column 4 gets 1081 − 3 × 270 = 271, so the row totals exactly
     * 1081.
     */
    protected int getCellWidth(int cellNumber) {
        if (hasReservedRowColumn() && cellNumber % getColumnCount() == 0) {
            return 0;
        }

        final int relativeColumnCount = getRelativeColumnCount();
        final int cellWidth = Math.round(width / relativeColumnCount);

        if ((cellNumber + 1) % getColumnCount() == 0) {
            // this is the last cell in row - give it the remaining width (so that all add up)
            return (width - (cellWidth * (relativeColumnCount - 1)));
        }

        return cellWidth;
    }

    /**
     * Heights mirror widths. Row 0 gets 0 when reserved, each cell in the last row takes the
     * leftover height, and the rest get height divided by the usable row count.
     */
    protected int getCellHeight(int cellNumber) {
        if (hasReservedRowColumn() && cellNumber < getColumnCount()) {
            return 0;
        }

        final int relativeRowCount = getRelativeRowCount();
        final int cellHeight = Math.round(height / relativeRowCount);

        if (cellNumber >= getColumnCount() * (getRowCount() - 1)) {
            // this is the last cell in column - give it the remaining Height (so that all add up)
            return (height - (cellHeight * (relativeRowCount - 1)));
        }

        return cellHeight;
    }

    /**
     * Summing per-cell widths means a span that covers the last column includes its extra pixels.
     */
    protected int getSpanWidth(int cellNumber, int xSpan) {
        if (xSpan < 2) {
            return getCellWidth(cellNumber);
        }

        int width = 0;
        for (int i = 0; i < xSpan; i++) {
            width += getCellWidth(cellNumber + i);
        }
        return width;
    }

    /**
     * Steps down the column by adding the column count, so a 2-high span at cell 6 in a 5-column
     * grid sums cells 6 and 11.
     */
    protected int getSpanHeight(int cellNumber, int ySpan) {
        if (ySpan < 2) {
            return getCellHeight(cellNumber);
        }

        int height = 0;
        for (int i = 0; i < ySpan; i++) {
            height += getCellHeight(cellNumber + (i * getColumnCount()));
        }
        return height;
    }

    /**
     * Spacers carry their full-grid number in the tag, while ViewCells carry a relative number
     * that toAbsoluteCellNumber converts. A child matching neither keeps -1 and is left untouched.
     */
    protected void relayoutCells() {
        final int childCount = getChildCount();

        int xSpan = 1;
        int ySpan = 1;
        int cellNumber;

        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);

            cellNumber = -1;
            if (child instanceof Space && child.getTag() != null) {
                cellNumber = (Integer) child.getTag();
            } else if (child instanceof ViewCell) {
                ViewCell viewCell = (ViewCell) child;
                cellNumber = toAbsoluteCellNumber(viewCell.getCellNumber());
                xSpan = viewCell.getCellSpanX();
                ySpan = viewCell.getCellSpanY();
            }

            if (cellNumber >= 0) {
                final int width = getSpanWidth(cellNumber, xSpan);
                final int height = getSpanHeight(cellNumber, ySpan);
                child.getLayoutParams().width = width;
                child.getLayoutParams().height = height;

                if (child instanceof ViewCell) {
                    ViewCell cell = ((ViewCell) child);
                    // Only widget cells get resizeWidget with the new span size.
                    if (cell.isWidget()) {
                        cell.resizeWidget(width, height);
                    }
                }
            }
        }
    }

    // maps a cell number without the reserved row/column onto the full grid
    protected int toAbsoluteCellNumber(int relativeNumber) {
        int absoluteNumber = relativeNumber;

        if (hasReservedRowColumn()) {
            // Example with 5 columns: relative 6 gives row 6 / 4 + 1 = 2 and column 6 % 4 + 1 = 3,
            // so absolute 2 × 5 + 3 = 13. That is the same slot layoutCell returns for that
            // shortcut.
            int row = (absoluteNumber / (getColumnCount() - 1)) + 1;
            int column = (absoluteNumber % (getColumnCount() - 1)) + 1;
            absoluteNumber = (row * getColumnCount()) + column;
        }
        return absoluteNumber;
    }
}
