/*
 * Checks a URL the creator WebView asks to load and maps it to a bundled asset path. A URL passes
 * only if it is https on appassets.androidplatform.net, has no fragment, sits below
 * /creator-signature/, has no percent escapes and no empty, '.' or '..' segments, and names an
 * allowlist entry exactly. Every other URL, including one that fails to parse, yields null.
 */
package app.push;

import java.net.URI;
import java.util.Set;

import app.sets.SetFactory;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class CreatorPaths {
    /**
     * Exact relative paths that may be served; matching is case-sensitive and includes subfolder
     * paths such as vendor/three.core.js.
     */
    public static final Set ALLOWED_FILES =
            SetFactory.setOf(
                    new String[] {
                        "host.html",
                        "index.html",
                        "app.js",
                        "compatible.js",
                        "scene.js",
                        "sound.js",
                        "style.css",
                        "vendor/three.module.js",
                        "vendor/three.core.js",
                        "vendor/THREE-LICENSE.txt",
                        "assets/figma.svg",
                        "assets/windows.svg",
                        "assets/ransom.woff2",
                        "assets/android.svg",
                        "assets/font.woff2",
                        "assets/flutter.png",
                        "assets/node.svg",
                        "assets/react.svg",
                        "assets/music.mp3",
                        "assets/apple.svg",
                        "assets/bionix.woff2"
                    });

    // Returns the allowed asset path below /creator-signature/ for the given URL, or null.
    public static final String normalizeAssetPath(String urlString) {
        // A malformed URL makes the URI constructor throw, and the catch turns that into null.
        try {
            URI uri = new URI(urlString);
            String rawPath = uri.getRawPath();
            // 19 is the length of "/creator-signature/", so
            // "/creator-signature/vendor/three.core.js" becomes "vendor/three.core.js"; a path
            // without the prefix is kept whole here but rejected below.
            String assetPath =
                    rawPath != null
                            ? rawPath.startsWith("/creator-signature/") ? rawPath.substring(19) : rawPath
                            : null;
            if (Intrinsics.areEqual(uri.getScheme(), "https")
                    && Intrinsics.areEqual(
                            uri.getRawAuthority(), "appassets.androidplatform.net")
                    && uri.getRawFragment() == null) {
                String path2 = uri.getRawPath();
                boolean hasPrefix = false;
                if (path2 != null && path2.startsWith("/creator-signature/")) {
                    hasPrefix = true;
                }
                if (hasPrefix
                        && assetPath != null
                        && !StringsKt.contains(assetPath, '%', false)) {
                    for (Object segment : StringsKt.split(assetPath, new char[] {'/'}, false, 0)) {
                        String str = (String) segment;
                        // Empty segments catch doubled, leading or trailing slashes, so "a//b" or
                        // "assets/" fail before the allowlist lookup.
                        if (str.length() == 0 || str.equals(".") || str.equals("..")) {
                            return null;
                        }
                    }
                    if (!ALLOWED_FILES.contains(assetPath)) {
                        return null;
                    }
                    return assetPath;
                }
                return null;
            }
            return null;
        } catch (Exception unused) {
            return null;
        }
    }
}
