/*
 * Gives implementing types the shared LauncherDefaults instance as the constant defaults.
 */
package app.browser;

public interface LauncherConstants {
  LauncherDefaults defaults = LauncherDefaults.INSTANCE;
}
