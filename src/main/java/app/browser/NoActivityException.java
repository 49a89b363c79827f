package app.browser;

/** Thrown when a URL is launched without a foreground activity. */
public final class NoActivityException extends RuntimeException {
  public final String errorCode = "NO_ACTIVITY";
  public final String errorMessage =
      "Launching a URL requires a foreground activity.";

  @Override
  public final String getMessage() {
    // Always the fixed errorMessage text, whatever the superclass holds.
    return errorMessage;
  }
}
