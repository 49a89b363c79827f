package app.push;

/**
 * Kind 5 (the only kind used): drops the open enrollment ticket of a cancelled
 * PushPermissionManager.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ((PushPermissionManager) target).consentManager.clearTicket();
    }
}
