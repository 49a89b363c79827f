// Stand-in for kotlin.reflect.KProperty (R8 name i8.c_2); used as a type only.
package i8;

public interface c_2 {
}
