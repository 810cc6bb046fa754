/*
 * Four UI update callbacks; two receive a Song and two take no arguments.
 */
package com.zenromex.violonvaguitar.Interfaces;

import com.zenromex.violonvaguitar.Entities.Song;

public interface ServiceCallbacks {
    void setActiveSongData(Song s);
    void setAd();
    void setMoreSong();
    void setPlayUI(Song s);

}
