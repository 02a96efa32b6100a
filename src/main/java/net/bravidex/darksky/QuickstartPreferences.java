/*
 * Holds two string keys used to track the registration token status.
 */
package net.bravidex.darksky;

/**
 * Constants for SharedPreferences Keys
 */
public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
