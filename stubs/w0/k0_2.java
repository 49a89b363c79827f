// Stand-in for media3's Player interface (R8 name w0.k0_2); empty here.
package w0;

public interface k0_2 {
}
