// Stand-in for media3 Subtitle (R8-renamed); compile-only.
package app.subtitles

interface CueTimeline {
    fun getItems(start: Long): List<*>
    fun checkOffset(offset: Long): Int
    fun getStartTime(i: Int): Long
    fun getViewType(): Int
}
