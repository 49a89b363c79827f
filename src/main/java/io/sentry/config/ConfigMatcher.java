package io.sentry.config;

import java.util.ArrayList;
import java.util.List;

/** Maps a site-party page's capture request to the Android permissions it needs. */
public final class ConfigMatcher {
    private ConfigMatcher() {
    }

    /**
     * Returns the Android permissions for the requested resources, distinct and in resource order,
     * or null when the origin is not the site-party entry origin, the list is empty, or it holds
     * anything other than camera or microphone capture.
     */
    public static ArrayList<String> matchPermission(String origin, List<String> resources) {
        if (origin == null || resources == null || resources.isEmpty()) {
            return null;
        }
        String trimmed = origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin;
        if (!trimmed.equals("https://webparty.example")) {
            return null;
        }
        ArrayList<String> permissions = new ArrayList<>();
        for (String resource : resources) {
            String permission;
            if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                permission = "android.permission.CAMERA";
            } else if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                permission = "android.permission.RECORD_AUDIO";
            } else {
                return null;
            }
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        return permissions;
    }
}
