// Stand-in for kotlinx.coroutines Flow (R8-renamed); compile-only.
package app.streams

interface ValueStream {
    suspend fun collect(collector: StreamCollector)
}
