package app.adapters;

/**
 * A pending native-push enrollment (ticket). Tickets are compared by identity; state holds the
 * ticket's BindingState.
 */
public final class Account {
    public final Object state;
    // Read only by library code paths that nothing in the app starts.
    public Object listenerRegistry;

    public Account(Object state) {
        this.state = state;
    }

    public void setException(Throwable throwable) {
    }
}
