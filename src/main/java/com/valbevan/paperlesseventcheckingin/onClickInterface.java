package com.valbevan.paperlesseventcheckingin;

/**
 * Receives the position of the list row that was pressed.
 */
public interface onClickInterface {
    void setClick(int position);
}
