/*
 * Builds a drag layer over the desktop grid with no reserved row or column, so every slot holds
 * its own 1x1 drop cell. Whenever the base class relays cells out after a size change, this class
 * copies the row and column counts, the cell size and each cell's pixel offset into the shared
 * CellGrid instance.
 */
package com.drabeza.movilelauncher.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.drabeza.movilelauncher.drag.DragController;
import com.drabeza.movilelauncher.loader.CellGrid;
import com.themeboxapp.launcher.R;

public class DesktopGridDragLayer extends DesktopGridLayout {

    public DesktopGridDragLayer(Context context) {
        super(context);
    }

    public DesktopGridDragLayer(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
    }

    public DesktopGridDragLayer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Creates a 1x1 drop target for every slot, row 0 and column 0 included since this layer
     * reserves none. Each one is routed through the shared DragController drag handler.
     */
    public void initDragListeners() {
        final int numRows = getRowCount();
        final int numColumns = getColumnCount();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int y = 0; y < numRows; ++y) {
            for (int x = 0; x < numColumns; ++x) {
                DragLayerViewCell cell = (DragLayerViewCell) createCell(inflater,
                    y,
                    x,
                    1,
                    1
                );
                cell.setOnDragListener(DragController.getInstance().getDragHandler());
            }
        }
    }

    @Override
    protected ViewCell createCell(LayoutInflater inflater, int row, int column, int xSpan, int ySpan) {
        DragLayerViewCell cell = (DragLayerViewCell) inflater
            .inflate(R.layout.drag_layer_shotcut_item, this,
                false);
        // Unlike the base version, this cell gets its full-grid number from layoutCell and is
        // added to the layer here, so callers must not add it a second time.
        cell.setCellNumber(layoutCell(cell, row, column, xSpan, ySpan));
        cell.setNumColumns(getColumnCount());
        addView(cell);
        return cell;
    }

    @Override
    protected boolean hasReservedRowColumn() {
        return false;
    }

    @Override
    protected void relayoutCells() {
        super.relayoutCells();
        final int rows = getRowCount();
        final int cols = getColumnCount();

        CellGrid.getInstance().setNumRows(rows);
        CellGrid.getInstance().setNumColumns(cols);
        // The size comes from cell 0, which is not the last column or row unless the grid has only
        // one. So it is the plain quotient, without the leftover pixels given to the last slot.
        final int cellWidth = getCellWidth(0);
        final int cellHeight = getCellHeight(0);

        CellGrid.getInstance().setCellSize(cellWidth, cellHeight);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Example with 4 columns and a cell size of 270 by 300: i 1 and j 2 give cell 6 at
                // offset 540, 300.
                int cellNumber = getColumnCount() * i + j;
                final int px = (j == 0) ? 0 : cellWidth * j;
                final int py = (i == 0) ? 0 : cellHeight * i;
                CellGrid.getInstance().setSpan(cellNumber, px, py);
            }
        }
    }
}
