/*
 * Possible results reported through IPCheckerListener after an IP check.
 */
package com.zenromex.violonvaguitar.WebManager;

public enum IpStatus {
    iran,
    outside,
    failed
}
