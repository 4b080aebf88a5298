/*
 * Tracks which view covers each cell position on the current page, plus span sizes by id and the
 * size of one cell, in one shared instance. placeCell writes a view under every position it spans.
 * removeCell sets those positions back to null. getCellsInRegion and isRegionEmpty read them,
 * stepping one row by numColumns. setCurrentPage clears every position, so cells must be placed
 * again after a page change. setNumColumns must be called before toCellNumber, which divides by
 * numColumns.
 */
package com.drabeza.movilelauncher.loader;

import com.drabeza.movilelauncher.views.ViewCell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class CellGrid {

    private static CellGrid instance;

    /**
     * Span per id, filled only by setSpan and never cleared here.
     */
    private HashMap<Integer, CellSpan> spans;

    /**
     * Position index to the view covering it; a view spanning several cells is stored under each
     * of its positions. Cleared positions hold null rather than being removed, and getCellAt
     * treats that the same as an absent key.
     */
    private HashMap<Integer,ViewCell> cellsByPosition;

    /**
     * Filled only by registerCell and, unlike cellsByPosition, not cleared when the page changes.
     */
    private HashMap<Integer,ViewCell> cellsByNumber;

    private int currentPage;

    private CellSize cellSize;

    private int numColumns;
    private int numRows;

    private CellGrid(){
        spans = new HashMap<>();
        cellsByPosition = new HashMap<>();
        cellsByNumber = new HashMap<>();
    }

    public static CellGrid getInstance() {
        if(instance == null) {
            instance = new CellGrid();
        }
        return instance;
    }

    public int getCurrentPage(){
        return currentPage;
    }

    public ViewCell getCellAt(int position){
        return cellsByPosition.get(position);
    }

    /**
     * Visits spanY rows of spanX positions, moving down a row by adding numColumns. Example:
     * numColumns 4, fromIndex 5, span 2x2 gives positions 5, 6, 9 and 10. A view covering several
     * of these positions is added once per position.
     */
    public Collection<ViewCell> getCellsInRegion(int fromIndex, int spanX, int spanY){
        final ArrayList<ViewCell> result = new ArrayList<>();

        for(int y = 0; y < spanY; ++y){
            for(int x = 0; x < spanX; ++x){
                int position = fromIndex + x + (this.numColumns * y);
                final ViewCell cell = getCellAt(position);
                if(cell != null){
                    result.add(cell);
                }
            }
        }

        return Collections.unmodifiableCollection(result);
    }

    /**
     * True when no position in the region maps to a view, so positions nulled by removeCell count
     * as free.
     */
    public boolean isRegionEmpty(int fromIndex, int spanX, int spanY){
        Collection<ViewCell> cells = getCellsInRegion(fromIndex, spanX, spanY);
        return cells.size() == 0;
    }

    public ViewCell getCellByNumber(int number){
        return cellsByNumber.get(number);
    }

    /**
     * Row and column come from the view's own column count, not from numColumns. Example: 4
     * columns, cellNumber 6, span 2x1 gives col 2, row 1 and positions 6 and 7. It does not touch
     * cellsByNumber, which registerCell fills.
     */
    public void placeCell(ViewCell viewCell, int cellNumber) {
        final int spanX = viewCell.getCellSpanX();
        final int spanY = viewCell.getCellSpanY();

        int col = cellNumber % viewCell.getNumColumns();
        int row = (cellNumber - col) / viewCell.getNumColumns();

        for(int y = 0; y < spanY; ++y){
            for(int x = 0; x < spanX; ++x){
                int number = ((row+y) * viewCell.getNumColumns()) + (col + x);
                cellsByPosition.put(number, viewCell);
            }
        }
    }

    /**
     * Uses the cell number stored on the view, so it must equal the number given to placeCell, or
     * other positions are cleared instead.
     */
    public void removeCell(ViewCell viewCell) {
        final int spanX = viewCell.getCellSpanX();
        final int spanY = viewCell.getCellSpanY();
        final int cellNumber = viewCell.getCellNumber();

        int col = cellNumber % viewCell.getNumColumns();
        int row = (cellNumber - col) / viewCell.getNumColumns();

        for(int y = 0; y < spanY; ++y){
            for(int x = 0; x < spanX; ++x){
                int number = ((row+y) * viewCell.getNumColumns()) + (col + x);
                cellsByPosition.put(number, null);
            }
        }
    }

    public void registerCell(ViewCell viewCell, int cellNumber) {
        cellsByNumber.put(cellNumber, viewCell);
    }

    public void setCurrentPage(int page) {
        cellsByPosition.clear();
        this.currentPage = page;
    }

    public void setSpan(int id, int spanX, int spanY) {
        spans.put(id, new CellSpan(spanX, spanY));
    }

    public CellSpan getSpan(int id) {
        return spans.get(id);
    }

    // Clamps the cell number so that a region of the given span fits inside the grid.
    public int toCellNumber(int cellNumber, int spanX, int spanY) {
        // Example: numColumns 4, numRows 5, cellNumber 7, span 2x2 gives row min(1, 3) = 1 and col
        // min(3, 2) = 2, so the result is 6.
        int row = Math.min(cellNumber / this.numColumns, this.numRows - spanY);
        int col = Math.min(cellNumber % this.numColumns, this.numColumns - spanX);
        return (row * this.numColumns) + col;
    }

    /**
     * Returns 0x0 until setCellSize is called; a span below 1 counts as 1. Example: cell 80x100
     * with span 2x1 gives 160x100.
     */
    public CellSize computeCellSize(int spanX, int spanY) {
        if(cellSize == null){
            return new CellSize(0, 0);
        }
        if(spanX < 1){
            spanX = 1;
        }
        if(spanY < 1){
            spanY = 1;
        }
        return new CellSize(cellSize.getWidth() * spanX, cellSize.getHeight() * spanY);
    }

    public void setCellSize(int width, int height){
        this.cellSize = new CellSize(width, height);
    }

    public void setNumRows(int numRows){
        this.numRows = numRows;
    }

    public void setNumColumns(int numColumns){
        this.numColumns = numColumns;
    }

    /**
     * Fixed horizontal and vertical span; as an inner class each instance holds its CellGrid.
     */
    public class CellSpan {

        private final int spanX;
        private final int spanY;

        public CellSpan(int spanX, int spanY){
            this.spanX = spanX;
            this.spanY = spanY;
        }

        public int getSpanX() {
            return spanX;
        }

        public int getSpanY() {
            return spanY;
        }
    }

    /**
     * Fixed width and height of a cell or a spanned region.
     */
    public class CellSize {

        private final int width;
        private final int height;

        public CellSize(int width, int height){
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
