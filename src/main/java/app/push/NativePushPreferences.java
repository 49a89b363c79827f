/*
 * Holds three immutable opt-in flags and maps a notification type string onto one of them, with
 * value equality and toString.
 */
package app.push;

public final class NativePushPreferences {
    /**
     * With every flag false, NONE allows only "app_push_test".
     */
    public static final NativePushPreferences NONE = new NativePushPreferences(false, false, false);
    public final boolean subscriptionExpiry;
    public final boolean newEpisode;
    public final boolean personRelease;

    public NativePushPreferences(boolean subscriptionExpiry, boolean newEpisode, boolean personRelease) {
        this.subscriptionExpiry = subscriptionExpiry;
        this.newEpisode = newEpisode;
        this.personRelease = personRelease;
    }

    public final boolean allows(String notificationType) {
        // A String switch throws NullPointerException on a null type; any unlisted type falls to
        // default and is refused.
        switch (notificationType) {
            // The test type is allowed whatever the flags are.
            case "app_push_test":
                return true;
            // Both subscription type strings share the subscriptionExpiry flag.
            case "subscription_expired":
                // fallthrough
            case "subscription":
                return this.subscriptionExpiry;
            case "new_episode":
                return this.newEpisode;
            case "person_release":
                return this.personRelease;
            default:
                return false;
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativePushPreferences)) {
            return false;
        }
        NativePushPreferences nativePushPreferences = (NativePushPreferences) other;
        if (this.subscriptionExpiry != nativePushPreferences.subscriptionExpiry) {
            return false;
        }
        if (this.newEpisode != nativePushPreferences.newEpisode) {
            return false;
        }
        if (this.personRelease != nativePushPreferences.personRelease) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A fold with multiplier 31 over subscriptionExpiry, newEpisode and personRelease,
        // matching the fields compared in equals.
        return Boolean.hashCode(this.personRelease) + ((Boolean.hashCode(this.newEpisode) + (Boolean.hashCode(this.subscriptionExpiry) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "NativePushPreferences(subscriptionExpiry=" + this.subscriptionExpiry + ", newEpisode=" + this.newEpisode + ", personRelease=" + this.personRelease + ")";
    }
}
