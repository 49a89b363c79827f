// Stand-in for androidx.core.app.NotificationCompat.Builder (R8 name t.l_2).
package t;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public final class l_2 {
    public final Context r;
    public final String channelId;
    /** The notification whose fields (icon, flags) the builder fills in. */
    public final Notification s = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    /** Silent: alert only once. */
    public boolean t;

    public l_2(Context context, String channelId) {
        this.r = context;
        this.channelId = channelId;
        this.s.when = System.currentTimeMillis();
    }

    /** Caps a title or text at 5120 chars, as NotificationCompat does. */
    public static CharSequence b(CharSequence cs) {
        if (cs != null && cs.length() > 5120) {
            return cs.subSequence(0, 5120);
        }
        return cs;
    }

    /** setFlag(mask, value); mask 2 is FLAG_ONGOING_EVENT. */
    public void c(int mask, boolean value) {
        if (value) {
            this.s.flags |= mask;
        } else {
            this.s.flags &= ~mask;
        }
    }

    public Notification a() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this.r, this.channelId)
                : new Notification.Builder(this.r);
        builder.setSmallIcon(this.s.icon)
                .setWhen(this.s.when)
                .setContentTitle(this.e)
                .setContentText(this.f)
                .setContentIntent(this.g)
                .setOngoing((this.s.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce(this.t);
        Notification notification = builder.build();
        notification.flags |= this.s.flags;
        return notification;
    }
}
