// Stand-in for the AppBrain SDK's com.appbrain.AdId (ad placement ids); only what the app uses.
package com.appbrain;

public final class AdId {
    public static final AdId DEFAULT = new AdId("DEFAULT");
    public static final AdId LEVEL_COMPLETE = new AdId("LEVEL_COMPLETE");

    private final String name;

    private AdId(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
