package com.drabeza.movilelauncher.interfaces;

/**
 * The desktop pages as a drag sees them: a page is added at the end while an item is dragged,
 * and the extra page is removed again when the drag ends.
 */
public interface ExpandListener {
    /**
     * @param hasReturn whether the page transition is reversed once the pager has left the page
     */
    void collapse(boolean hasReturn);

    void expand();
}
