/*
 * Keeps fixed texts in one place; the welcome tests compare dialog titles, items and messages
 * against these constants, so changing one changes what they expect.
 */
package com.lanviza;

/**
 * Texts the SDK shows to the user or writes to the log.
 */
public class Strings {

    public static final String PREF_TOS_ACCEPTED = "tosAccepted";

    public static final String ERROR_MESSAGE = "Something went wrong, please try again later.";

    public static final String CONNECTION_ERROR_MESSAGE = "Could not connect to the server, please check your connection.";

    public static final String ONE_ACCOUNT_FOUND = "One account found on the device";

    public static final String CHOOSE_ACCOUNT_TITLE = "Choose an account";

    /**
     * WelcomeActivityTest expects this after the account names in the chooser, at index 2 with two
     * accounts.
     */
    public static final String ADD_ACCOUNT_OPTION = "Add account";

    public static final String LAUNCH_MAIN_ACTIVITY_FAILED = "Could not launch the main activity";
}
