package com.obtera.ds.tytan;

/**
 * Marks the screen that owns an AlternativeButtonsDialog.
 */
public interface AlternativeButtonsDialogListener {
}
