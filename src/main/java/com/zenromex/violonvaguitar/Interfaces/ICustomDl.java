/*
 * Single callback with no arguments, for reporting a cancellation.
 */
package com.zenromex.violonvaguitar.Interfaces;

public interface ICustomDl {
    void onCancel();
}
