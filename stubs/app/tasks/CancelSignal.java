// Stand-in for a Firebase Rpc cancellation signal (R8-renamed); compile-only.
package app.tasks;

public class CancelSignal {
}
