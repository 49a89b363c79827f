// Stand-in for a media3 session action callback (R8-renamed); compile-only.
package actions;

public class ActionCallback {
    public ActionCallback(Object action, int kind, Object session) {
    }
}
