// Stand-in for an intent-routing library callback (unknown origin); compile-only.
package app.deeplink;

import android.content.Intent;

public interface DeepLinkRouter {
    void route(Intent intent);
}
