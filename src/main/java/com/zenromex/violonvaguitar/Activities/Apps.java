/*
 * Application class built on MultiDexApplication; its onCreate only calls the superclass.
 */
package com.zenromex.violonvaguitar.Activities;

import androidx.multidex.MultiDexApplication;

public class Apps extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
