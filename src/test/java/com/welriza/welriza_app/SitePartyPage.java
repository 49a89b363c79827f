package com.welriza.welriza_app;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

/**
 * The site's page in the WebView: a message posted to the main frame reaches the page, with its
 * ports, only when the target origin is "*" or the main frame's origin, as WebView delivers it.
 */
@Implements(WebView.class)
public class SitePartyPage extends ShadowWebView {
  public final List<RoboWebMessagePort> ports = new ArrayList<>();

  @Implementation
  protected void postWebMessage(WebMessage message, Uri targetOrigin) {
    Uri frame = Uri.parse(String.valueOf(getUrl()));
    if (!"*".equals(targetOrigin.toString()) && !(frame.getScheme() + "://" + frame.getAuthority())
        .equals(targetOrigin.getScheme() + "://" + targetOrigin.getAuthority())) {
      return;
    }
    for (WebMessagePort port : message.getPorts()) {
      ports.add((RoboWebMessagePort) port);
    }
  }
}
