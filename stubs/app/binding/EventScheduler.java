// Stand-in for datatransport DefaultScheduler (R8-renamed); compile-only.
package app.binding;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class EventScheduler {
    public static final Logger LOGGER = Logger.getLogger("EventScheduler");
    public final Map<String, Object> backendRegistry = new HashMap<>();
    public Object guard;
}
