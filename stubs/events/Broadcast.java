// Stand-in for a Firebase components event (R8-renamed); compile-only.
package events;

public class Broadcast {
}
