// Stand-in for com.google.firebase.messaging.FirebaseMessaging (getInstance; a() = the blocking token read, h() = auto-init start).
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static volatile String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the registration token a() returns; null means no token is available.
     */
    public static void setToken(String value) {
        token = value;
    }

    public Object a() {
        return token;
    }

    public void h() {
    }
}
