/*
 * Routes WebView navigation, loading and error callbacks to a behaviour picked by kind, each
 * acting on the object in target. Kind 0 takes over every navigation and reloads the URL itself.
 * Kind 1 serves a creator page only from bundled assets, turns its custom-scheme navigations into
 * MethodChannel calls and opens two fixed links outside the WebView. Other kinds apply a path
 * allow-list, and kind 2 also reports main-frame failures to a WebViewHost as an "error" event and
 * hands the page a message port once its entry URL has loaded.
 */
package app.browser;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.sets.SetFactory;
import errors.ErrorLog;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.urllauncher.WebViewActivity;
import app.push.CreatorPaths;
import app.push.CreatorWebView;
import app.push.MessagePortCallback;
import app.push.WebViewHost;

import java.net.URI;
import java.util.Set;
import java.util.regex.Pattern;
import kotlin.text.StringsKt;

/** WebViewClient whose behaviour is chosen by {@code kind}; {@code target} is the object it works for. */
public final class DelegatingWebViewClient extends WebViewClient {

  /**
   * Cast per kind: a WebViewChromeClient for 0, a CreatorWebView for 1, a WebViewHost otherwise.
   */
  public final Object target;
  public final int kind;

  public DelegatingWebViewClient(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    switch (kind) {
      // Kind 0 always returns true, so the WebView never navigates on its own; the URL is passed
      // to loadUrl on a field of the WebViewActivity that owns the chrome client.
      case 0:
        ((WebViewActivity) ((WebViewChromeClient) target).owner).l.loadUrl(request.getUrl().toString());
        return true;

      case 1: {
        CreatorWebView host = (CreatorWebView) target;
        MethodChannel channel = host.channel;

        // A disposed or inactive creator view blocks every navigation by falling through to the
        // final return true.
        if (!host.disposed && host.active) {
          String str = request.getUrl().toString();

          // Only main-frame custom-scheme URLs become channel calls, and only on an exact match
          // with one of the three cases; any other URL under the scheme is dropped, and the
          // navigation is still blocked.
          if (request.isForMainFrame() && str.startsWith("sampleapp-creator://")) {
            String viewUrl = view.getUrl();

            // Creator callbacks are only accepted while a creator asset page is shown.
            if (CreatorPaths.normalizeAssetPath(viewUrl == null ? "" : viewUrl) != null) {
              switch (str) {
                case "sampleapp-creator://close":
                  channel.invokeMethod("close", null, null);
                  break;

                case "sampleapp-creator://ready":
                  channel.invokeMethod("ready", null, null);
                  break;

                case "sampleapp-creator://error":
                  channel.invokeMethod("error", null, null);
                  break;
              }
            }
          } else {
            // Only gesture-driven navigations to the two fixed destinations leave the app: tel:
            // opens the dialer with ACTION_DIAL, the other uses ACTION_VIEW. Both paths return
            // true, so if no app can handle the intent the exception is swallowed and the WebView
            // stays where it is.
            if (request.hasGesture()) {
              Set allowedLinks = CreatorPaths.ALLOWED_FILES;
              if (str.equals("https://t.me/example_contact") || str.equals("tel:+15555550100")) {
                try {
                  host.activity.startActivity(new Intent(str.startsWith("tel:")
                          ? "android.intent.action.DIAL" : "android.intent.action.VIEW",
                          request.getUrl()));
                  return true;
                } catch (Exception e) {
                  return true;
                }
              }
            }

            // Returning false lets the WebView load asset URLs itself; those loads are then
            // answered by shouldInterceptRequest.
            if (CreatorPaths.normalizeAssetPath(str) != null)
              return false;
          }
        }

        return true;
      }

      default: {
        WebViewHost host = (WebViewHost) target;
        String url = request.getUrl().toString();
        boolean allowed = false;
        try {
          URI uri = new URI(url);

          // A URL passes only if ErrorLog.isAllowedUrl accepts it and its raw path is a listed
          // entry page with no query, or matches one of the two party patterns. For example
          // /watch-party/ab12cd34 and /watch-party/ pass, while /watch-party/abc (under eight
          // characters) and /app-entry/v1/index.html?x=1 fail. A URI that cannot be parsed leaves
          // allowed false.
          if (ErrorLog.isAllowedUrl(url)) {
            boolean isEntryPage = SetFactory.setOf(
                    new String[] { "/app-entry/v1/index.html", "/app-entry/web-cinema-video-v1/index.html", "/app-entry/web-cinema-video-v1/hub-entry.html", "/app-entry/web-cinema-v1/hub.html" }
            ).contains(uri.getRawPath());

            // Entry pages are only allowed without a query string.
            if (isEntryPage && uri.getRawQuery() == null) {
              allowed = true;
            } else {
              allowed = Pattern.compile("^/watch-party(?:/[a-z0-9]{8,16})?/?$")
                      .matcher(uri.getRawPath())
                      .matches();

              if (!allowed) allowed = Pattern.compile("^/party/galaxy-v[0-9]+-r[0-9]+/index\\.html$").matcher(uri.getRawPath())
                              .matches();
            }
          }

        } catch (Exception ignored) {
        }

        if (!allowed && request.isForMainFrame()) {
        }

        // Blocked main-frame loads notify the host; blocked subframe requests fail silently.
        if (!allowed && request.isForMainFrame()) {
          host.sendEvent("error");
        }

        // Returning true blocks the navigation.
        return !allowed;
      }
    }
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    switch (kind) {
      case 1 -> {
        CreatorWebView host = (CreatorWebView) target;
        // Kind 1 reports only main-frame failures of asset URLs and never calls super.
        if (host.disposed || !host.active || !request.isForMainFrame()) {
          return;
        }

        String assetPath = request.getUrl().toString();
        if (CreatorPaths.normalizeAssetPath(assetPath) != null) {
          host.channel.invokeMethod("error", null, null);
        }
      }
      case 2 -> {
        WebViewHost host = (WebViewHost) target;

        // Subresource errors are ignored; any main-frame error becomes an error event.
        if (request.isForMainFrame()) {
          error.getErrorCode();
          host.sendEvent("error");
        }
      }

      default -> super.onReceivedError(view, request, error);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    switch (kind) {
      case 2 -> {
        WebViewHost host = (WebViewHost) target;
        WebView webView = host.webView;

        // The port is set up only for the exact entry URL and only while messagePort is null, so a
        // reload or a repeated onPageFinished reuses the first channel instead of opening another.
        if (!host.isClosed && !host.isReady && url.equals(host.entryUrl)) {

          if (host.messagePort == null) {
            WebMessagePort[] createWebMessageChannel = webView.createWebMessageChannel();
            // Port 0 stays native with MessagePortCallback; port 1 is transferred to the page, and
            // postWebMessage delivers it only if the page's origin matches the given Uri.
            WebMessagePort webMessagePort = createWebMessageChannel[0];
            MessagePortCallback callback = new MessagePortCallback(host);
            webMessagePort.setWebMessageCallback(callback);
            host.messagePort = webMessagePort;
            webView.postWebMessage(
                new WebMessage("sampleapp:native-room-port", new WebMessagePort[]{createWebMessageChannel[1]}),
                Uri.parse("https://webparty.example")
            );
          }
        }
      }
      default -> super.onPageFinished(view, url);
    }
  }

  @Override
  public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    switch (kind) {
      case 2 -> {
        WebViewHost host = (WebViewHost) target;
        if (!request.isForMainFrame())
          return;

        // Only 4xx and 5xx statuses on the main frame count as failures.
        if (errorResponse.getStatusCode() >= 400) {
          errorResponse.getStatusCode();
          host.sendEvent("error");
        }

      }
      default -> super.onReceivedHttpError(view, request, errorResponse);
    }
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    switch (kind) {
      case 2 -> {
        WebViewHost host = (WebViewHost) target;
        error.getPrimaryError();
        // Cancelling rejects the certificate, so the load fails instead of proceeding, and the
        // host is told through an error event.
        handler.cancel();
        host.sendEvent("error");
      }
      default -> {
        super.onReceivedSslError(view, handler, error);
      }
    }
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      if (this.kind != 1) {
          return super.shouldInterceptRequest(view, request);
      } else {
        CreatorWebView host = (CreatorWebView)this.target;
        String url = request.getUrl().toString();
        // Every kind-1 request comes through here, and a URL that does not normalize to an asset
        // path gets the blocked response.
        String assetPath = CreatorPaths.normalizeAssetPath(url);
        WebResourceResponse response;

        if (assetPath == null) {
          response = CreatorWebView.blockedResponse(host);
        } else {
          try {
            // With no dot the whole path counts as the extension and falls to text/plain;
            // css/app.css gives css and so text/css.
            String extension = StringsKt.substringAfterLast(assetPath, '.', assetPath);
            String mimeType;
            switch (extension) {
              case "js" -> {
                mimeType = "text/javascript";
              }
              case "css" -> {
                mimeType = "text/css";
              }
              case "mp3" -> {
                mimeType = "audio/mpeg";
              }
              case "png" -> {
                mimeType = "image/png";
              }
              case "svg" -> {
                mimeType = "image/svg+xml";
              }
              case "html" -> {
                mimeType = "text/html";
              }
              case "woff2" -> {
                mimeType = "font/woff2";
              }
              default -> {
                mimeType = "text/plain";
              }
            }

            String encoding;
            // Text types and SVG are sent as UTF-8; binary types get a null encoding.
            if (mimeType.startsWith("text/") || mimeType.equals("image/svg+xml")) {
              encoding = "UTF-8";
            } else {
              encoding = null;
            }

            // Assets resolve under flutter_assets/assets/creator-signature/; if the file is
            // missing, open throws and the catch below returns the blocked response.
            response = new WebResourceResponse(mimeType, encoding,
                host.activity.getAssets().open("flutter_assets/assets/creator-signature/".concat(assetPath)));
          } catch (Exception e) {
            response = CreatorWebView.blockedResponse(host);
          }
        }

        return response;
      }
  }
}
