/*
 * Immutable holder for WebView settings, namely JavaScript and DOM storage switches plus a header
 * map, with equals, hashCode and toString based on those values.
 */
package app.browser;

import app.util.Values;

import java.util.Map;
import java.util.Objects;

public final class WebViewOptions {
  public final boolean enableJavaScript;
  public final boolean enableDomStorage;
  public final Map<String, String> headers;

  public WebViewOptions(boolean enableJavaScript, boolean enableDomStorage, Map<String, String> headers) {
    this.enableJavaScript = enableJavaScript;
    this.enableDomStorage = enableDomStorage;
    this.headers = headers;
  }

  @Override
  public final boolean equals(Object o) {
      // Equality requires the exact WebViewOptions class, then compares the three fields in order
      // and stops at the first difference.
      if (o == null) {
          return false;
      } else if (!o.getClass().equals(WebViewOptions.class)) {
          return false;
      } else if (this == o) {
          return true;
      } else {
          WebViewOptions  other = (WebViewOptions)o;
          if (!Objects.deepEquals(this.enableJavaScript, other.enableJavaScript)) {
              return false;
          } else if (!Objects.deepEquals(this.enableDomStorage, other.enableDomStorage)) {
              return false;
          } else {
              // Objects.deepEquals falls back to Map.equals here, so two null maps are equal and
              // entry order does not matter.
              if (!Objects.deepEquals(this.headers, other.headers)) {
                  return false;
              } else {
                  return true;
              }
          }
      }
  }

  @Override
  public final int hashCode() {
      // Mixing the class hash with each field's hash at factor 31 keeps equal instances at equal
      // hashes.
      int result = WebViewOptions.class.hashCode();
      result = result * 31 + Values.deepHashCode(this.enableJavaScript);
      result = result * 31 + Values.deepHashCode(this.enableDomStorage);
      result = result * 31 + Values.deepHashCode(this.headers);
      return result;
  }

  @Override
  public final String toString() {
      return "WebViewOptions(" + "enableJavaScript=" + this.enableJavaScript + ", enableDomStorage=" + this.enableDomStorage + ", headers=" + this.headers + ")";
  }
}
