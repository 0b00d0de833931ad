/*
 * Callbacks for key press and release, each returning a boolean.
 */
package it.bribenia.walkietooth.interfaces;

public interface KeyListener {
    boolean onKeyDown(int keyCode);

    boolean onKeyUp(int keyCode);
}
