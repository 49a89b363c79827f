/*
 * Thread factory whose kind picks the name of each new thread and whether it is a daemon.
 */
package app.push;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Kinds 0 and 1 make daemon threads that do not keep the process alive; any other kind
        // makes a normal thread, which does.
        switch (kind) {
            case 0:
                {
                    Thread thread = new Thread(runnable, "SolvanePrivateIO");
                    thread.setDaemon(true);
                    return thread;
                }
            case 1:
                {
                    Thread thread = new Thread(runnable, "SolvanePushNetwork");
                    thread.setDaemon(true);
                    return thread;
                }
            default:
                return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
