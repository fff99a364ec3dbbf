package com.solrovia.playfi;

/**
 * How the music services are closed when the app goes away: the main menu cleans them up itself
 * when the app was killed without its own exit.
 */
public final class MediaSourceTypes {

    public enum CloseBehavior {
        CLOSE_ON_MAIN_MENU,
        CLOSE_ALL
    }

    public static CloseBehavior current = CloseBehavior.CLOSE_ON_MAIN_MENU;

    private MediaSourceTypes() {
    }
}
