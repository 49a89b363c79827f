// Stand-in for a Firebase intent handler (R8-renamed); compile-only.
package app.deeplink;

import android.content.Intent;

public interface IntentHandler {
    void handle(Intent intent);
}
