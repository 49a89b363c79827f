// Stand-in for io.flutter.embedding.android.FlutterFragment: only the delegate flag MainActivity reads.
package io.flutter.embedding.android;

public final class FlutterFragment {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        /** True when the host supplied the engine itself; the stand-in engine never is. */
        public boolean engineFromHost = false;
    }
}
