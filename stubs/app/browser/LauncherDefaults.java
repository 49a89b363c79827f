// Stand-in for url_launcher_android's Pigeon UrlLauncherApi companion (invented name app.browser.LauncherDefaults).
package app.browser;

public final class LauncherDefaults {
    public static final LauncherDefaults INSTANCE = new LauncherDefaults();

    private LauncherDefaults() {
    }
}
