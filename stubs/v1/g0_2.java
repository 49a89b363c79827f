// Stand-in for a media3 internal type (R8 name v1.g0_2); compile-only.
package v1;

public final class g0_2 {
}
