/*
 * Holds three public string constants named for push token registration and its state.
 */
package kz.obrilia.app.services;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String PUSH_TOKEN = "pushToken";
}
