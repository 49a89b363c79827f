// Stand-in for media3's PlaybackException (R8 name w0.f0_2).
package w0;

public class f0_2 extends Exception {
    public f0_2(String message) {
        super(message);
    }
}
