// Stand-in for kotlinx.coroutines FlowCollector (R8-renamed); compile-only.
package app.streams

interface StreamCollector
