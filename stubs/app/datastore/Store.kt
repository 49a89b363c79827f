// Stand-in for androidx.datastore DataStore (R8-renamed); compile-only.
package app.datastore

import app.streams.ValueStream

interface Store {
    suspend fun collectWith(transform: suspend (Any?) -> Any?): Any?
    fun stream(): ValueStream
}
