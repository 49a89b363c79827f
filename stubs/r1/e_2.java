// Stand-in for media3's DefaultAllocator (R8 name r1.e_2); an inert holder.
package r1;

public final class e_2 {
    public e_2() {
    }
}
