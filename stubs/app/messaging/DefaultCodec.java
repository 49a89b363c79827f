// Stand-in for io.flutter.plugin.common.StandardMessageCodec (Flutter embedding; R8 name d7.n_2.a = INSTANCE).
package app.messaging;

public final class DefaultCodec {
    public static final DefaultCodec INSTANCE = new DefaultCodec();

    private DefaultCodec() {}
}
