// Stand-in for a media3 session object (R8-renamed); compile-only.
package app.task;

public class ReplaySession {
}
