/*
 * Holds one process-wide sound flag that Ad.show sets before every show; it starts true and the
 * latest write wins.
 */
package net.vallara;

/**
 * Whether ads may play sound, as the app last set it before a show.
 */
public class AdAudioController {
    private static final AdAudioController instance = new AdAudioController();
    /**
     * Volatile so that a write made on one thread is seen on others.
     */
    private volatile boolean soundEnabled = true;

    public static AdAudioController getInstance() {
        return instance;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }
}
