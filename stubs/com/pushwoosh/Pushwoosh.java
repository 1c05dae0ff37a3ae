// Stand-in for the Pushwoosh push SDK, whose served artifact has no class com.pushwoosh.Pushwoosh.
// It talks to no push service: it only records that registration for push notifications was asked.
package com.pushwoosh;

public class Pushwoosh {
    private static final Pushwoosh INSTANCE = new Pushwoosh();

    public boolean registered;

    public static Pushwoosh getInstance() {
        return INSTANCE;
    }

    public void registerForPushNotifications() {
        registered = true;
    }
}
