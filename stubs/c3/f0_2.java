// Stand-in for a library listener type (R8 name c3.f0_2); compile-only.
package c3;

public interface f0_2 {
}
