// Stand-in for io.flutter.embedding.android.FlutterFragment (R8-renamed): only the delegate flag MainActivity reads.
package host;

public final class HostFragment {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        /** True when the host supplied the engine itself; the stand-in engine never is. */
        public boolean engineFromHost = false;
    }
}
