/*
 * Callback that delivers a validation result as a single string.
 */
package com.zenromex.violonvaguitar.Interfaces;

public interface ValidationListener {
    void onGetResultOfValidation(String result);
}
