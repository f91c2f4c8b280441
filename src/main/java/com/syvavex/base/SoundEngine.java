package com.syvavex.base;

/**
 * Holds whether sound is on. It is on at first.
 */
public class SoundEngine {
    private static final SoundEngine instance = new SoundEngine();

    private boolean soundEnabled = true;

    public static SoundEngine getInstance() {
        return instance;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }
}
