// Stand-in for kotlin.Lazy (R8 name n7.g_2).
package n7;

public interface g_2<T> extends kotlin.Lazy<T> {
}
