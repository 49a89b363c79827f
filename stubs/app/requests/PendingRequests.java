// Stand-in for a Firebase Rpc pending-request map holder (R8-renamed); compile-only.
package app.requests;

import java.util.HashMap;
import java.util.Map;

public class PendingRequests {
    public final Map<Object, Object> requests = new HashMap<>();
}
