/*
 * Callback WarningDialog runs after dismissing itself when its button is pressed.
 */
package com.zenromex.violonvaguitar.Interfaces;

public interface ExitAppListener {
    void onExit();
}
