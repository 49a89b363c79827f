// Stand-in for androidx.window WindowLayoutInfo (R8-renamed); compile-only.
package app.window;

public class WindowLayout {
}
