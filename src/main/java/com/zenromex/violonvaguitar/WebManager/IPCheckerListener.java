/*
 * Callback that receives the result of an IP check.
 */
package com.zenromex.violonvaguitar.WebManager;

public interface IPCheckerListener {
    void onIpChecked(IpStatus ipStatus);
}
