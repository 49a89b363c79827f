/*
 * A single class whose behaviour is chosen by the integer kind and an untyped target: each method
 * casts target to the one type it needs, such as SurfaceHost, MkvReader, Store, a suspend block, a
 * dialog fragment or EncryptedPrefs, so calling a method on an instance built for another kind
 * fails with a ClassCastException. The Matroska methods parseBlock and setElementLong read and
 * write state kept on the shared MkvReader, and that state carries over from one element call to
 * the next. The push-renewal methods all keep one record under the "renewal" key of the encrypted
 * preferences. loadRenewal is the only reader of that record, and every writer first rebuilds the
 * whole record from what it loaded.
 */
package app.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import app.binding.BindingState
import app.checkedstreams.CheckedCollector
import app.datastore.Store
import app.ebml.ElementHandler
import app.engine.ErrorLog
import app.extractor.CryptoSettings
import app.extractor.MediaInput
import app.fragments.AttachableDialogFragment
import app.fragments.FragmentRegistry
import app.media.ExtractionException
import app.media.ListUtils
import app.mkv.MkvReader
import app.providers.ManagerProvider
import app.push.NativePushIdentity
import app.push.NativePushPreferences
import app.push.RenewalRequest as NativePushRenewal
import app.push.TimedFlag
import app.prefs.EncryptedPrefs
import app.push.RenewalRecord
import app.streams.StreamCollector
import app.streams.ValueStream
import app.subtitles.CueTimeline
import app.surfaces.SurfaceAttachable
import app.surfaces.SurfaceHost
import util.Assertions as Checks
import app.util.ScratchBuffer
import com.welriza.welriza_app.R
import io.flutter.embedding.engine.renderer.k_2
import io.sentry.android.core.o0_2
import app.util.Values
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import kotlin.coroutines.coroutineContext

/**
 * kind is fixed at construction and chooses the branch in the secondary constructor, onChanged and
 * toString. target is mutable and holds whatever object the chosen branch works on.
 */
class MultiTypeAdapter(@JvmField val kind: Int, @JvmField var target: Any?) : Observer<Any?>, ValueStream, Store, CueTimeline, SurfaceAttachable, ElementHandler {
    /**
     * Delegates with a null target and then replaces it by kind. Any kind other than the four
     * listed gets a ManagerProvider.
     */
    constructor(kind: Int): this(kind, null) {
        when (kind) {
            16 -> {
                val looper = Looper.getMainLooper()
                // On API 28 and later, Handler.createAsync builds a handler whose messages are
                // asynchronous, so sync barriers on the main looper do not hold them back. Older
                // releases fall back to a plain main-looper handler.
                target = if (Build.VERSION.SDK_INT >= 28) Handler.createAsync(looper) else Handler(looper)
            }
            7 -> target = ArrayDeque<Any>()
            17 -> target = ScratchBuffer(10)
            19 -> target = o0_2()
            else -> target = ManagerProvider()
        }
    }
    constructor(kind: Int, isUnsafe: Boolean) : this(kind, null)
    /**
     * Stores the suspend block as target under kind 2. collect later casts target back to this
     * function type and runs it.
     */
    constructor(block: suspend (StreamCollector) -> Unit) : this(2, block)

    /**
     * Calls g with the host listener on the previous renderer, if there is one, before the new
     * renderer takes its place, so two renderers never hold the same listener.
     */
    override fun setRenderer(renderer: k_2) { val host = target as SurfaceHost; host.renderer?.g(host.listener); host.renderer = renderer; }
    override fun startRendering() { val host = target as SurfaceHost; host.renderer?.a(host.listener); }
    /**
     * Makes the view fully transparent and then drops the renderer after the same g call that
     * setRenderer uses.
     */
    override fun stopRendering() { val host = target as SurfaceHost; host.view.alpha = 0f; host.renderer?.g(host.listener); host.renderer = null; }
    /**
     * Only audio blocks reach the tracker. Calls with isAudio false do nothing.
     */
    fun onBlockFinished(streamIndex: Int, isAudio: Boolean) { val tracker = target as o0_2; if (isAudio) tracker.a(streamIndex) }
    /**
     * Any non-negative start returns the whole target list. A negative start yields an empty list.
     */
    override fun getItems(start: Long): List<*> { if (start >= 0) return target as List<*>; return Collections.emptyList<Any>() }
    /**
     * Returns -1 for every non-negative offset and 0 only for negative ones.
     */
    override fun checkOffset(offset: Long): Int { if (offset >= 0L) return -1; return 0 }

    /**
     * Reads one binary element whose id is keyId and whose payload is length bytes from element.
     * The two block ids are decoded through a resumable state machine kept in reader.blockState,
     * and every other supported id copies or skips its bytes into the current track or the seek
     * state.
     */
    fun parseBlock(keyId: Int, length: Int, element: MediaInput) {
        val reader = target as MkvReader
        val varintParser = reader.varintParser
        val tracks = reader.tracks
        val seekIdBuffer = reader.seekIdBuffer
        val scratch = reader.scratch
        // Ids 161 and 163 share the header and lacing decoding. They differ only in how the
        // samples are written at the end.
        if (keyId == 161 || keyId == 163) {
            // State 0 means nothing of this block has been read yet. The track number varint is
            // read once, and the per-block fields are reset so that nothing left over from the
            // previous block leaks into this one.
            if (reader.blockState == 0) {
                reader.blockTrackNumber = varintParser.readUnsignedVarint(element, false, true, 8).toInt()
                reader.blockTrackNumberLength = varintParser.lastLength
                reader.blockDurationUs = -9223372036854775807L
                reader.blockState = 1
                scratch.reset(0)
            }
            // A block for a track number that was never registered is skipped: the rest of its
            // payload is discarded and the state returns to 0.
            val track = tracks.get(reader.blockTrackNumber)
            if (track == null) {
                element.skipFully(length - reader.blockTrackNumberLength)
                reader.blockState = 0
                return
            }
            track.output!!
            if (reader.blockState == 1) {
                // The first three scratch bytes hold the two timecode bytes and the flags byte.
                reader.readScratch(element, 3)
                // The lacing type is stored in bits 1-2 of the block flags.
                val lacing = (scratch.data[2].toInt() and 6) shr 1
                // With no lacing the block holds exactly one sample. For example, length 100 with
                // a one-byte track number gives 100 - 1 - 3 = 96 bytes.
                if (lacing == 0) {
                    reader.blockSampleCount = 1
                    // The sizes array is reused across blocks and grows to at least the needed
                    // count, or doubles if that is larger, so it may be longer than
                    // blockSampleCount.
                    var sizes = reader.blockSampleSizes
                    if (sizes == null) {
                        sizes = IntArray(1)
                    } else if (sizes.size < 1) {
                        sizes = IntArray(Math.max(sizes.size * 2, 1))
                    }
                    reader.blockSampleSizes = sizes
                    sizes[0] = length - reader.blockTrackNumberLength - 3
                } else {
                    // Laced blocks carry a fourth header byte that stores the sample count minus
                    // one, so 0 means 1 sample and 255 means 256.
                    reader.readScratch(element, 4)
                    val sampleCount = (scratch.data[3].toInt() and 0xff) + 1
                    reader.blockSampleCount = sampleCount
                    var sizes = reader.blockSampleSizes
                    if (sizes == null) {
                        sizes = IntArray(sampleCount)
                    } else if (sizes.size < sampleCount) {
                        sizes = IntArray(Math.max(sizes.size * 2, sampleCount))
                    }
                    reader.blockSampleSizes = sizes
                    if (lacing != 2) {
                        if (lacing == 1) {
                            // Each size is a run of 255 bytes ended by a smaller byte.
                            var sampleIndex = 0
                            // Only the first count-1 sizes are coded. The last one is what remains
                            // of the payload after the header bytes read so far and the coded
                            // sizes.
                            var totalSize = 0
                            var offset = 4
                            var last = 0
                            while (true) {
                                last = reader.blockSampleCount - 1
                                if (sampleIndex >= last) {
                                    break
                                }
                                // The size is summed byte by byte. For example, the bytes 255, 10
                                // give 265 and advance offset by 2.
                                reader.blockSampleSizes[sampleIndex] = 0
                                while (true) {
                                    val next = offset + 1
                                    reader.readScratch(element, next)
                                    val byteValue = scratch.data[offset].toInt() and 0xff
                                    reader.blockSampleSizes[sampleIndex] += byteValue
                                    val size = reader.blockSampleSizes[sampleIndex]
                                    if (byteValue != 255) {
                                        totalSize += size
                                        sampleIndex++
                                        offset = next
                                        break
                                    }
                                    offset = next
                                }
                            }
                            // Example: length 600, track number length 1, offset 6 after two coded
                            // sizes totalling 300 gives a last sample of 600 - 1 - 6 - 300 = 293
                            // bytes.
                            reader.blockSampleSizes[last] = length - reader.blockTrackNumberLength - offset - totalSize
                        } else {
                            if (lacing != 3) {
                                throw ExtractionException.malformed(null, "Unexpected lacing value: $lacing")
                            }
                            // Sizes after the first are stored as signed varint differences.
                            var sampleIndex = 0
                            // The first size is an unsigned varint. Each later value is biased,
                            // and after the bias is removed it is added to the previous sample's
                            // size.
                            var totalSize = 0
                            var offset = 4
                            var last = 0
                            while (true) {
                                last = reader.blockSampleCount - 1
                                if (sampleIndex >= last) {
                                    break
                                }
                                reader.blockSampleSizes[sampleIndex] = 0
                                var next = offset + 1
                                reader.readScratch(element, next)
                                // A zero first byte has no set length bit, so no varint length can
                                // be found.
                                if (scratch.data[offset].toInt() == 0) {
                                    throw ExtractionException.malformed(null, "No valid varint length mask found")
                                }
                                var lengthIndex = 0
                                var end = next
                                var sizeValue = 0L
                                while (true) {
                                    if (lengthIndex >= 8) {
                                        sizeValue = 0L
                                        end = next
                                        break
                                    }
                                    // The position of the highest set bit gives the varint length:
                                    // bit 7 means 1 byte, bit 6 means 2 bytes, and so on, up to 8
                                    // bytes.
                                    val mask = 1 shl (7 - lengthIndex)
                                    if ((scratch.data[offset].toInt() and mask) == 0) {
                                        lengthIndex++
                                        continue
                                    }
                                    end = next + lengthIndex
                                    reader.readScratch(element, end)
                                    // The length marker bit is cleared from the first byte, and
                                    // any further bytes are appended big-endian.
                                    sizeValue = (scratch.data[offset].toInt() and 0xff and mask.inv()).toLong()
                                    while (next < end) {
                                        sizeValue = (sizeValue shl 8) or (scratch.data[next].toInt() and 0xff).toLong()
                                        next++
                                    }
                                    if (sampleIndex > 0) {
                                        // Subtracting half the range makes the value signed. For a
                                        // one-byte varint, lengthIndex 0 gives a bias of 63, so
                                        // the byte 0x9F gives 31 - 63 = -32. A two-byte varint
                                        // uses a bias of 8191.
                                        sizeValue -= (1L shl (lengthIndex * 7 + 6)) - 1L
                                    }
                                    break
                                }
                                // The decoded difference must fit in an Int before it is added to
                                // the previous size.
                                if (sizeValue < -2147483648L || sizeValue > 2147483647L) {
                                    throw ExtractionException.malformed(null, "EBML lacing sample size out of range.")
                                }
                                var size = sizeValue.toInt()
                                val blockSizes = reader.blockSampleSizes
                                if (sampleIndex != 0) {
                                    // Example: a first size of 500 and a difference of -32 give
                                    // 468 for the second sample.
                                    size += blockSizes[sampleIndex - 1]
                                }
                                blockSizes[sampleIndex] = size
                                totalSize += size
                                sampleIndex++
                                offset = end
                            }
                            reader.blockSampleSizes[last] = length - reader.blockTrackNumberLength - offset - totalSize
                        }
                    } else {
                        // Fixed-size lacing splits the payload after the four header bytes evenly.
                        // For example, length 101, a one-byte track number and 4 samples give 96 /
                        // 4 = 24 bytes each, and integer division drops any remainder.
                        val laceSize = length - reader.blockTrackNumberLength - 4
                        val count = reader.blockSampleCount
                        Arrays.fill(sizes, 0, count, laceSize / count)
                    }
                }
                val data = scratch.data
                // The timecode is a signed 16-bit big-endian value relative to the cluster,
                // because data[0] is sign-extended before the shift. The bytes 0xFF, 0x10 give
                // -240.
                val timecode = (data[1].toInt() and 0xff) or (data[0].toInt() shl 8)
                val clusterTimeUs = reader.clusterTimecodeUs
                // The block time is the scaled relative timecode plus the cluster time that
                // setElementLong stored for id 231.
                reader.blockTimeUs = reader.scaleTimecodeToUs(timecode.toLong()) + clusterTimeUs
                // Flag 1 is set when the track type is 2, or when the block has id 163 and the top
                // bit of the flags byte is set. In every other case the flag is 0.
                reader.blockFlags = if (track.type != 2 && (keyId != 163 || (scratch.data[2].toInt() and 0x80) != 128)) 0 else 1
                reader.blockState = 2
                reader.blockSampleIndex = 0
            }
            // For id 163 each sample is written and committed at once. Later samples are placed
            // defaultSampleDurationNs apart, so index 2 with 20,000,000 ns lands 40,000 µs after
            // the block time.
            if (keyId == 163) {
                while (reader.blockSampleIndex < reader.blockSampleCount) {
                    val sampleSize = reader.writeSampleData(element, track, reader.blockSampleSizes[reader.blockSampleIndex], false)
                    val blockTimeUs = reader.blockTimeUs
                    reader.commitSampleToOutput(track, reader.blockSampleIndex * track.defaultSampleDurationNs / 1000 + blockTimeUs, reader.blockFlags, sampleSize, 0)
                    reader.blockSampleIndex++
                }
                // Resetting to 0 only after every sample has been written lets the next call start
                // a new block header.
                reader.blockState = 0
                return
            }
            // For id 161 the samples are written with the last argument true but are not committed
            // here. Each slot in the sizes array is overwritten with the value writeSampleData
            // returns, and blockState stays at 2.
            while (reader.blockSampleIndex < reader.blockSampleCount) {
                val sizes = reader.blockSampleSizes
                sizes[reader.blockSampleIndex] = reader.writeSampleData(element, track, sizes[reader.blockSampleIndex], true)
                reader.blockSampleIndex++
            }
            return
        }
        when (keyId) {
            165 -> {
                // This data is read only while a block is in state 2. Otherwise nothing is
                // consumed here.
                if (reader.blockState == 2) {
                    val track = tracks.get(reader.blockTrackNumber)
                    val additionalId = reader.blockAdditionalId
                    val additionalData = reader.blockAdditionalData
                    // The payload is kept in blockAdditionalData only when the additional id is 4
                    // and the codec check matches. In every other case it is skipped so the input
                    // stays aligned with the next element.
                    if (additionalId == 4 && "" == track.codecId) {
                        additionalData.reset(length)
                        element.readFully(additionalData.data, 0, length)
                        return
                    }
                    element.skipFully(length)
                }
            }
            16877 -> {
                reader.assertInTrackEntry(keyId)
                val currentTrack = reader.currentTrack
                val addIdType = currentTrack.blockAddIdType
                // The bytes are kept only for the two accepted blockAddIdType values, which
                // setElementLong stores under id 16871. Any other type is skipped.
                if (addIdType != 1685485123 && addIdType != 1685480259) {
                    element.skipFully(length)
                    return
                }
                val bytes = ByteArray(length)
                currentTrack.dolbyVisionConfigBytes = bytes
                element.readFully(bytes, 0, length)
            }
            16981 -> {
                reader.assertInTrackEntry(keyId)
                val bytes = ByteArray(length)
                reader.currentTrack.sampleStrippedBytes = bytes
                element.readFully(bytes, 0, length)
            }
            // The bytes are read before the track-entry assertion. They become the key bytes of
            // CryptoSettings(1, 0, 0, bytes).
            18402 -> {
                val bytes = ByteArray(length)
                element.readFully(bytes, 0, length)
                reader.assertInTrackEntry(keyId)
                reader.currentTrack.cryptoSettings = CryptoSettings(1, 0, 0, bytes)
            }
            21419 -> {
                Arrays.fill(seekIdBuffer.data, 0.toByte())
                // The id is right-aligned in a zero-filled four-byte buffer, so a two-byte id 0x12
                // 0x34 lands at offsets 2 and 3 and is read back from offset 0 as one unsigned
                // integer. A length above 4 gives a negative offset.
                element.readFully(seekIdBuffer.data, 4 - length, length)
                seekIdBuffer.setPosition(0)
                reader.seekEntryId = seekIdBuffer.readUnsignedInt().toInt()
            }
            25506 -> {
                reader.assertInTrackEntry(keyId)
                val bytes = ByteArray(length)
                reader.currentTrack.codecPrivate = bytes
                element.readFully(bytes, 0, length)
            }
            30322 -> {
                reader.assertInTrackEntry(keyId)
                val bytes = ByteArray(length)
                reader.currentTrack.projectionData = bytes
                element.readFully(bytes, 0, length)
            }
            else -> throw ExtractionException.malformed(null, "Unexpected id: $keyId")
        }
    }

    /**
     * Only index 0 is accepted, and its start time is always 0.
     */
    override fun getStartTime(i: Int): Long { Checks.checkArgument(i == 0); return 0L }
    /**
     * Both store methods forward to the Store held as target. The lambda only adapts the transform
     * to the delegate.
     */
    override suspend fun collectWith(transform: suspend (Any?) -> Any?): Any? = (target as Store).collectWith { current -> transform(current) }
    override fun stream(): ValueStream = (target as Store).stream()

    /**
     * The wrapper carries the caller's coroutine context into the stored block.
     */
    override suspend fun collect(collector: StreamCollector) {
        val checkedCollector = CheckedCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (target as suspend (StreamCollector) -> Unit).invoke(checkedCollector)
        } finally {
            // release runs in finally, so it also happens when the block throws or the coroutine
            // is cancelled.
            checkedCollector.release()
        }
    }

    /**
     * Kind 0 drives the fingerprint dialog icon from an Int state. Every other kind attaches a
     * dialog fragment's view to its dialog.
     */
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                val state = value as Int?
                val fragment = target as FingerprintDialog
                val handler = fragment.handler
                val resetRunnable = fragment.resetDialogRunnable
                // The pending reset is removed first and posted again at the end, so each state
                // change restarts the 2000 ms timer instead of adding a second one.
                handler.removeCallbacks(resetRunnable)
                val newState: Int = state!!
                if (fragment.fingerprintIcon != null) {
                    val previousState = fragment.viewModel.iconState
                    val context: Context? = fragment.context
                    var drawable: Drawable? = null
                    if (context == null) {
                        Log.w("FingerprintFragment", "Unable to get asset. Context is null.")
                    } else {
                        var iconRes = R.drawable.fingerprint_dialog_fp_icon
                        // Only the transitions 0→1, 1→2, 2→1 and 1→3 load a drawable, and 1→2
                        // loads the error icon. For any other pair drawable stays null, so the
                        // icon and iconState stay as they were.
                        if (previousState != 0 || newState != 1) {
                            if (previousState == 1 && newState == 2) {
                                iconRes = R.drawable.fingerprint_dialog_error
                                drawable = context.getDrawable(iconRes)
                            } else if (previousState == 2 && newState == 1 || previousState == 1 && newState == 3) {
                                drawable = context.getDrawable(iconRes)
                            }
                        } else {
                            drawable = context.getDrawable(iconRes)
                        }
                    }
                    if (drawable != null) {
                        fragment.fingerprintIcon!!.setImageDrawable(drawable)
                        // Only 1→2 and 2→1 start an animation. 0→1 and 1→3 just swap the image.
                        if ((previousState != 0 || newState != 1) && (previousState == 1 && newState == 2 || previousState == 2 && newState == 1)) {
                            IconAnimations.start(drawable)
                        }
                        // iconState becomes the previous state for the next change, and it moves
                        // only when a drawable was set.
                        fragment.viewModel.iconState = newState
                    }
                }
                val messageView: TextView? = fragment.helpMessageView
                messageView?.setTextColor(if (newState == 2) fragment.errorTextColor else fragment.normalTextColor)
                handler.postDelayed(resetRunnable, 2000L)
            }
            else -> {
                // The view is attached only for a non-null value and a fragment that shows a
                // dialog.
                val fragment = target as AttachableDialogFragment
                if (value != null && fragment.showsDialog) {
                    val view: View = fragment.requireView()
                    // A view that already has a parent cannot become the dialog's content, so this
                    // throws instead of reparenting it.
                    if (view.parent != null) {
                        throw IllegalStateException("DialogFragment can not be attached to a container view")
                    }
                    if (fragment.dialog != null) {
                        if (FragmentRegistry.isLoggingEnabled(3)) {
                            Log.d("FragmentManager", "DialogFragment $this setting the content view on ${fragment.dialog}")
                        }
                        fragment.dialog!!.setContentView(view)
                    }
                }
            }
        }
    }

    /**
     * Maps one unsigned-integer element, chosen by id, to a field on the reader or on the track
     * entry being read. The version and algorithm ids only validate and throw ExtractionException
     * on unsupported values. Unknown ids are silently ignored.
     */
    fun setElementLong(value: Long, id: Int) { val ht = target as MkvReader; when (id) {
        // The stored stereo codes are remapped: 1 becomes 2 and 3 becomes 1, while 0 and 15 map to
        // 0 and 3. Any other value leaves the field unchanged.
        21432 -> { val v = value.toInt(); ht.assertInTrackEntry(id); when (v) { 0 -> ht.currentTrack.stereoMode = 0; 1 -> ht.currentTrack.stereoMode = 2; 3 -> ht.currentTrack.stereoMode = 1; 15 -> ht.currentTrack.stereoMode = 3 } }
        // Values 1 and 2 swap to 2 and 1. Anything else is ignored.
        21945 -> { ht.assertInTrackEntry(id); val v = value.toInt(); if (v == 1) { ht.currentTrack.colorRange = 2 } else if (v == 2) { ht.currentTrack.colorRange = 1 } }
        // The ListUtils lookups return -1 for values they don't map, and those values leave the
        // track field untouched.
        21946 -> { ht.assertInTrackEntry(id); val mt = ListUtils.colorTransferOf(value.toInt()); if (mt != -1) ht.currentTrack.colorTransfer = mt }
        21947 -> { ht.assertInTrackEntry(id); ht.currentTrack.hasColorInfo = true; val cr = ListUtils.colorSpaceOf(value.toInt()); if (cr != -1) ht.currentTrack.colorSpace = cr }
        21948 -> { ht.assertInTrackEntry(id); ht.currentTrack.maxContentLuminance = value.toInt() }
        21949 -> { ht.assertInTrackEntry(id); ht.currentTrack.maxFrameAverageLuminance = value.toInt() }
        // Accepted document read versions are 1 and 2. The EBML read version must be exactly 1.
        17029 -> { if (value < 1 || value > 2) throw ExtractionException.malformed(null, "DocTypeReadVersion $value not supported") }
        17143 -> { if (value != 1L) throw ExtractionException.malformed(null, "EBMLReadVersion $value not supported") }
        155 -> ht.blockDurationUs = ht.scaleTimecodeToUs(value)
        25188 -> { ht.assertInTrackEntry(id); ht.currentTrack.audioBitDepth = value.toInt() }
        186 -> { ht.assertInTrackEntry(id); ht.currentTrack.height = value.toInt() }
        // The scale is stored raw. Ids 155, 179 and 231 pass their values through
        // scaleTimecodeToUs.
        2807729 -> ht.timecodeScale = value
        231 -> ht.clusterTimecodeUs = ht.scaleTimecodeToUs(value)
        131 -> { ht.assertInTrackEntry(id); ht.currentTrack.type = value.toInt() }
        136 -> { ht.assertInTrackEntry(id); ht.currentTrack.flagDefault = value == 1L }
        21930 -> { ht.assertInTrackEntry(id); ht.currentTrack.flagForced = value == 1L }
        30321 -> { ht.assertInTrackEntry(id); val v = value.toInt(); when (v) { 0 -> ht.currentTrack.projectionType = 0; 1 -> ht.currentTrack.projectionType = 1; 2 -> ht.currentTrack.projectionType = 2; 3 -> ht.currentTrack.projectionType = 3 } }
        30114 -> ht.discardPaddingNs = value
        238 -> ht.blockAdditionalId = value.toInt()
        251 -> ht.blockHasReferenceBlock = true
        // Each cue time is appended to cueTimesUs, in the order the elements arrive.
        179 -> { ht.assertInCues(id); ht.cueTimesUs.add(ht.scaleTimecodeToUs(value)) }
        // Only the first cluster position seen while the flag is false is recorded. The flag then
        // blocks any later ones.
        241 -> if (!ht.seenClusterPositionForCuePoint) { ht.assertInCues(id); ht.cueClusterPositions.add(value); ht.seenClusterPositionForCuePoint = true }
        21938 -> { ht.assertInTrackEntry(id); ht.currentTrack.hasColorInfo = true; ht.currentTrack.bitsPerChannel = value.toInt() }
        18401 -> { if (value != 5L) throw ExtractionException.malformed(null, "ContentEncAlgo $value not supported") }
        18408 -> { if (value != 1L) throw ExtractionException.malformed(null, "AESSettingsCipherMode $value not supported") }
        21680 -> { ht.assertInTrackEntry(id); ht.currentTrack.displayWidth = value.toInt() }
        21682 -> { ht.assertInTrackEntry(id); ht.currentTrack.displayUnit = value.toInt() }
        21690 -> { ht.assertInTrackEntry(id); ht.currentTrack.displayHeight = value.toInt() }
        16871 -> { ht.assertInTrackEntry(id); ht.currentTrack.blockAddIdType = value.toInt() }
        215 -> { ht.assertInTrackEntry(id); ht.currentTrack.number = value.toInt() }
        21998 -> { ht.assertInTrackEntry(id); ht.currentTrack.maxBlockAdditionId = value.toInt() }
        22186 -> { ht.assertInTrackEntry(id); ht.currentTrack.codecDelayNs = value }
        22203 -> { ht.assertInTrackEntry(id); ht.currentTrack.seekPreRollNs = value }
        176 -> { ht.assertInTrackEntry(id); ht.currentTrack.width = value.toInt() }
        159 -> { ht.assertInTrackEntry(id); ht.currentTrack.channelCount = value.toInt() }
        2352003 -> { ht.assertInTrackEntry(id); ht.currentTrack.defaultSampleDurationNs = value.toInt() }
        16980 -> { if (value != 3L) throw ExtractionException.malformed(null, "ContentCompAlgo $value not supported") }
        20529 -> { if (value != 0L) throw ExtractionException.malformed(null, "ContentEncodingOrder $value not supported") }
        20530 -> { if (value != 1L) throw ExtractionException.malformed(null, "ContentEncodingScope $value not supported") }
        // The seek position becomes absolute by adding the segment content start. For example,
        // 4000 plus a segment start of 59 gives 4059.
        21420 -> ht.seekEntryPosition = value + ht.segmentContentPosition
    } }

    /**
     * Only kind 8 prints the target in angle brackets. All other kinds use the default Object
     * string.
     */
    override fun toString() = when(kind) { 8 -> "<$target>"; else -> super.toString() }
    override fun getViewType() = 1

    /**
     * Records a pending renewal for oldToken and returns whether a renewal is pending afterwards.
     * It returns false without writing when any input is invalid.
     */
    fun renewWith(oldToken: String, sub: BindingState?, identity: NativePushIdentity?, timeMillis: Long): Boolean {
        // The token must be 20 to 4096 characters of printable ASCII without spaces. This matches
        // loadRenewal's hex limits of 40 to 8192 characters.
        if (oldToken.length !in 20..4096 || oldToken.any { it !in Char(33)..Char(126) })
            return false
        // An owner id, a binding, an identity and a positive time are all required.
        if (sub?.ownerId == null || sub.binding == null || identity == null || timeMillis <= 0)
            return false
        val storedToken = loadRenewal()
        // A stored record counts as the same epoch only if its binding equals the current binding.
        // With no stored record, sameEpoch is false.
        val sameEpoch = storedToken?.binding == sub.binding
        val oldTokenHash = ErrorLog.hash(oldToken)
        // Calling again with the same token returns early without writing. The result is true if a
        // current renewal is stored and false if none is.
        if (sameEpoch) {
            val storedRenewal = storedToken!!.renewal
            if (storedToken.tokenHash == oldTokenHash && (storedRenewal == null || storedRenewal.isCurrent(sub, identity, timeMillis)))
                return storedRenewal != null
        }
        // The epoch restarts at 1 for a new binding and otherwise grows by one, so a stored epoch
        // 3 becomes 4.
        var epoch = 1L
        if (sameEpoch) epoch = 1L + storedToken!!.epoch
        // The new renewal takes the epoch as its sequence and starts with kind 0. The record
        // stores the hash of oldToken, not the token itself.
        val renewal = NativePushRenewal(sub.binding, epoch, sub.ownerId as Long, identity.proof, ErrorLog.hash(sub.token()), timeMillis, 0, oldToken);
        (target as EncryptedPrefs).write("renewal", Values.writeRenewal(RenewalRecord(sub.binding, epoch, oldTokenHash, renewal)));
        return true;
    }

    /**
     * Applies a receipt to the stored renewal. Receipts for any renewal other than the stored one
     * are ignored.
     */
    fun renewAfter(renewal: NativePushRenewal, receipt: TimedFlag) {
        val confirmed = receipt.flag;
        val receiptSequence = receipt.timeMillis;
        if (!isStored(renewal))
            return
        // Example with sequence 5: a confirmed receipt must carry exactly 5, and an unconfirmed
        // one must carry 6 or more. Anything else throws IllegalArgumentException.
        if (receiptSequence < renewal.sequence || (if (confirmed) receiptSequence != renewal.sequence else receiptSequence <= renewal.sequence))
            throw IllegalArgumentException("Failed requirement.")
        val storedToken = loadRenewal()!!
        // An unconfirmed receipt with kind below 2 yields a follow-up renewal. For example,
        // receipt 6 with kind 0 gives sequence 7 and kind 1, and the record's epoch becomes 7. A
        // confirmed receipt clears the renewal and sets the epoch to the receipt sequence.
        val newReceipt: NativePushRenewal? = if (!confirmed && renewal.kind < 2 && receiptSequence < 9007199254740991L) NativePushRenewal(renewal.binding, 1L + receiptSequence, renewal.generation, renewal.fingerprint, renewal.scope, renewal.issuedAt, renewal.kind + 1, renewal.token) else null
        (target as EncryptedPrefs).write("renewal", Values.writeRenewal(RenewalRecord(storedToken.binding, newReceipt?.sequence ?: receiptSequence, storedToken.tokenHash, newReceipt)))
    }

    /**
     * Acts only on the stored renewal. A retry keeps the same sequence and raises kind by one, up
     * to 2. Otherwise the renewal is cleared, and the epoch and token hash are kept.
     */
    fun recordFailure(renewal: NativePushRenewal, retry: Boolean) {
        if (!isStored(renewal))
            return
        val storedToken = loadRenewal()!!
        val nextRenewal: NativePushRenewal? = if (retry && renewal.kind < 2) NativePushRenewal(renewal.binding, renewal.sequence, renewal.generation, renewal.fingerprint, renewal.scope, renewal.issuedAt, renewal.kind + 1, renewal.token) else null
        (target as EncryptedPrefs).write("renewal", Values.writeRenewal(RenewalRecord(storedToken.binding, storedToken.epoch, storedToken.tokenHash, nextRenewal)))
    }

    /**
     * All eight fields must match, so a renewal rebuilt with any other kind or sequence no longer
     * counts as stored.
     */
    fun isStored(renewal: NativePushRenewal): Boolean {
        val storedToken = loadRenewal()
        if (storedToken != null) {
            val stored = storedToken.renewal
            if (stored != null && stored.binding == renewal.binding && stored.sequence == renewal.sequence && stored.generation == renewal.generation && stored.fingerprint == renewal.fingerprint
                && stored.scope == renewal.scope && stored.issuedAt == renewal.issuedAt && stored.kind == renewal.kind && stored.token == renewal.token)
                return true
        }
        return false
    }

    /**
     * Returns the stored renewal only while preferences are not NONE and isCurrent accepts it. A
     * null sub passes the preferences test and is handed to isCurrent.
     */
    fun pendingRenewal(sub: BindingState?, provider: NativePushIdentity?, timeMillis: Long): NativePushRenewal? {
        val storedToken = loadRenewal()
        if (storedToken != null) {
            val stored = storedToken.renewal
            if (stored != null && sub?.preferences != NativePushPreferences.NONE && stored.isCurrent(sub, provider, timeMillis))
                return stored
        }
        return null
    }

    /**
     * Does nothing when no record is stored.
     */
    fun maybeRenew(sub: BindingState?, identity: NativePushIdentity?, timeMillis: Long) {
        val prefs = target as EncryptedPrefs
        val previousToken = loadRenewal() ?: return
        // A missing subscription, a changed binding or a missing owner id clears the entire
        // preferences store, not only the renewal key.
        if (sub?.binding != previousToken.binding || sub!!.ownerId == null) {
            prefs.clear()
            return
        }
        val oldestToken = previousToken.renewal
        // A stale renewal is dropped. The binding and epoch are kept, and the token hash is
        // replaced by 64 '0' characters.
        if (oldestToken != null && !oldestToken.isCurrent(sub, identity, timeMillis))
            prefs.write("renewal", Values.writeRenewal(RenewalRecord(previousToken.binding, previousToken.epoch, "0".repeat(64), null)))
    }

    // The stored value has a header part and an optional renewal part whose token is hex-encoded.
    fun loadRenewal(): RenewalRecord? = (target as EncryptedPrefs).read("renewal")?.run {
        // Any failed require throws IllegalArgumentException, and bad numbers throw
        // NumberFormatException, so a malformed value is never returned as a partial record.
        require(length <= 16384)
        val fragments = split('\n')
        require(fragments.size == 2)
        val basicFragment = fragments[0].split('|')
        // The header is "1|binding|epoch|tokenHash", and the format marker must be "1".
        require(basicFragment.size == 4 && basicFragment[0] == "1")
        val epoch = basicFragment[2].toLong()
        // An empty second line means no renewal. Otherwise it has six fields: generation,
        // fingerprint, scope, issuedAt, kind and the token. The renewal's sequence comes from the
        // header epoch.
        val renewal = if (fragments[1].length != 0) fragments[1].split('|').run {
            // kind is limited to 0, 1 or 2, matching the retry limit in renewAfter and
            // recordFailure. The token must be lower-case hex of even length.
            require(size == 6 && this[4] in arrayOf("0", "1", "2") && this[5].length in 40..8192 && this[5].length % 2 == 0 && this[5].all { it in 'a'..'f' || it in '0'..'9' })
            // Each pair of hex digits becomes one character, so "4142" decodes to "AB".
            val token = this[5].chunked(2).map { it.toInt(16).toChar() }.joinToString("")
            NativePushRenewal(basicFragment[1], epoch, this[0].toLong(), this[1], this[2], this[3].toLong(), this[4].toInt(), token) } else null
        // The record always carries the header binding, epoch and hash, whether or not a renewal
        // is present.
        RenewalRecord(basicFragment[1], epoch, basicFragment[3], renewal)
    }
}
