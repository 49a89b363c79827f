// Stand-in for a media3 session components holder (R8-renamed); compile-only.
package components;

public class AppComponents {
    public Object scheduler;
}
