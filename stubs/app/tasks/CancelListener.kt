// Stand-in for a Firebase Rpc cancellation listener (R8-renamed); compile-only.
package app.tasks

interface CancelListener {
    fun onCancel(signal: CancelSignal?)
}
