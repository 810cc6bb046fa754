/*
 * Callback interface with one no-argument method, OnClickRating, for a click event.
 */
package com.zenromex.violonvaguitar.Interfaces;

public interface RatingApp {
    void OnClickRating();
}
