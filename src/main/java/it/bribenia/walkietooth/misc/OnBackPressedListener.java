package it.bribenia.walkietooth.misc;

/**
 * Back-press hook. The boolean result is returned to whoever dispatches the press.
 */
public interface OnBackPressedListener {
    boolean onBackPressed();
}
