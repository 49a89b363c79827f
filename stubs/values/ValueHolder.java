// Stand-in for a media3 value holder (R8-renamed); compile-only.
package values;

public class ValueHolder {
    public Object value;
    public Object handler;
}
