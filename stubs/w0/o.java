// Stand-in for media3's IllegalSeekPositionException (R8 name w0.o).
package w0;

public final class o extends RuntimeException {
    public o() {
    }
}
