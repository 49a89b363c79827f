// Stand-in for media3's HandlerWrapper (R8 name z0.u_2).
package z0;

import android.os.Handler;
import android.os.Message;

public final class u_2 {

    /** A message to send (media3's HandlerWrapper.Message). */
    public static final class Msg {
        public Message a;

        /** Sends the message to its handler. */
        public void b() {
            a.sendToTarget();
        }
    }

    public final Handler a;

    public u_2(Handler a) {
        this.a = a;
    }

    public Msg a(int what, Object obj) {
        Msg message = b();
        message.a = a.obtainMessage(what, obj);
        return message;
    }

    public boolean c(Runnable runnable) {
        return a.post(runnable);
    }

    public static Msg b() {
        return new Msg();
    }
}
