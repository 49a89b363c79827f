// Stand-in for media3's DefaultExtractorsFactory (R8 name v1.l_2); an inert holder.
package v1;

public final class l_2 {
    public l_2() {
    }
}
