// Stand-in for kotlinx.coroutines SafeCollector (R8-renamed); compile-only.
package app.checkedstreams

import app.streams.StreamCollector
import kotlin.coroutines.CoroutineContext

class CheckedCollector(val collector: StreamCollector, val context: CoroutineContext) : StreamCollector {
    fun release() {}
}
