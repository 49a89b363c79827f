/*
 * Immutable holder for a single showTitle flag, with equals, hashCode and toString based on that
 * value.
 */
package app.browser;

import app.util.Values;

import java.util.Objects;

public final class BrowserOptions {
  public final boolean showTitle;

  public BrowserOptions(boolean showTitle) {
    this.showTitle = showTitle;
  }

  @Override
  public final boolean equals(Object o) {
      // Only an object whose runtime class is exactly BrowserOptions can be equal, and the
      // identity shortcut runs after that class check.
      if (o == null) {
          return false;
      } else if (!o.getClass().equals(BrowserOptions.class)) {
          return false;
      } else if (this == o) {
          return true;
      } else {
          BrowserOptions other = (BrowserOptions)o;
          if (!Objects.deepEquals(this.showTitle, other.showTitle)) {
              return false;
          } else {
              return true;
          }
      }
  }

  @Override
  public final int hashCode() {
      // Seeding with the class hash and adding the flag's hash keeps equal instances at equal
      // hashes.
      int result = BrowserOptions.class.hashCode();
      result = result * 31 + Values.deepHashCode(this.showTitle);
      return result;
  }

  @Override
  public final String toString() {
      return "BrowserOptions(" + "showTitle=" + this.showTitle + ")";
  }
}
