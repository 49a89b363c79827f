package app.collections

/** Shared empty array returned by [toArray] when the collection has no elements. */
@JvmField val EMPTY_ARRAY: Array<Any?> = arrayOfNulls(0)

/**
 * Gets an array of [Any?] objects of the indicated [collection], resizing if necessary.
 */
@JvmName("collectionToArray")
public fun toArray(collection: Collection<*>): Array<Any?> {
    // size is only a hint: the iterator decides the count, so a collection that changes while
    // being copied still yields a right-sized array.
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY

    collection.iterator().let { iterator ->
        if (!iterator.hasNext()) return EMPTY_ARRAY
        var array = arrayOfNulls<Any?>(size)
        var listSize = 0
        while (true) {
            array[listSize++] = iterator.next()
            if (listSize >= array.size) {
                if (!iterator.hasNext()) return array

                // Grows by about half: a full array of 4 becomes (4 * 3 + 1) ushr 1 = 6, since the
                // shift applies to the whole sum.
                var newSize = array.size * 3 + 1 ushr 1
                // If growth does not pass the current count, jump to the cap; once at the cap no
                // larger array is possible.
                if (newSize <= listSize) {
                    if (listSize >= Int.MAX_VALUE - 2) {
                        throw OutOfMemoryError()
                    }
                    newSize = Int.MAX_VALUE - 2
                }

                array = array.copyOf(newSize)
            } else if (!iterator.hasNext()) {
                // Fewer elements than size arrived, so the trailing nulls are cut off.
                return array.copyOf(listSize)
            }
        }
    }
}

/**
 * Copies the elements of [collection] into [array] when it is large enough, otherwise into a new
 * array of the same component type. When [array] is reused, a null is written after the last element.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("collectionToArray")
public fun toArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
    val size = collection.size
    if (size == 0) {
        if (array.isNotEmpty()) {
            array[0] = null
        }
        return array
    } else {
        collection.iterator().let { iterator ->
            if (!iterator.hasNext()) {
                if (array.isNotEmpty()) {
                    array[0] = null
                }
                return array
            }

            // A new array keeps the caller's component type, so a typed array can be cast back.
            var out: Array<Any?> = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
            var listSize = 0
            while (true) {
                out[listSize++] = iterator.next()
                if (listSize >= out.size) {
                    if (!iterator.hasNext())
                        return out

                    var newSize = out.size * 3 + 1 ushr 1
                    if (newSize <= listSize) {
                        if (listSize >= Int.MAX_VALUE - 2) {
                            throw OutOfMemoryError()
                        }
                        newSize = Int.MAX_VALUE - 2
                    }

                    out = out.copyOf(newSize)
                } else if (!iterator.hasNext()) {
                    if (out === array) {
                        // Mark the end with null; the slot exists because listSize is below
                        // out.size here.
                        array[listSize] = null
                        return array
                    } else {
                        return out.copyOf(listSize)
                    }
                }
            }
        }
    }
}
