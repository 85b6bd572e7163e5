/*
 * Playable holds an ordered list of playback items together with their total duration, per-item
 * clip sources and a release action that runs at most once. The public constructor wraps local
 * files and builds their items lazily, pairing each file with the source at the same index. The
 * companion factories instead take ready-made items, check them for one URI scheme each, sum their
 * microsecond durations into whole milliseconds and keep a frozen copy.
 */
package video.pose.app.album

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An ordered list of concrete playback items, released once through [close].
 */
class Playable private constructor(
    val files: List<File>,
    val durationMs: Long,
    val fenced: StateFlow<Boolean>,
    /** Per-clip sources; empty when no item carries one. */
    val sources: List<ClipPlaybackSource?>,
    val paired: PairedPlayback?,
    /** The number of playback items, known without building [items]. */
    val itemCount: Int,
    itemsProvider: () -> List<PlaybackItem>,
    private val release: () -> Unit,
    val openAtMs: Long = 0,
    val processing: Boolean = false,
    val docShiftMs: Long = 0,
) : AutoCloseable {
    /** Built on first access. */
    val items: List<PlaybackItem> by lazy(itemsProvider)

    /**
     * Set by the first close so that later calls skip the release action.
     */
    private val closed = AtomicBoolean()

    /**
     * Builds a playable from local files, so itemCount is files.size and no PlaybackItem is
     * created until items is first read.
     */
    constructor(
        files: List<File>,
        durationMs: Long,
        fenced: StateFlow<Boolean>,
        sources: List<ClipPlaybackSource?> = emptyList(),
        paired: PairedPlayback? = null,
        release: () -> Unit = {},
    ) : this(
        files = files.toList(),
        durationMs = durationMs,
        fenced = fenced,
        sources = sources.toList(),
        paired = paired,
        itemCount = files.size,
        itemsProvider = {
            files.mapIndexed { index, file ->
                val source = sources.getOrNull(index)
                // getOrNull lets sources be shorter than files. For example, with three files and
                // one source, the second and third items get a null source and a null duration.
                PlaybackItem(Uri.fromFile(file), source?.durationUs, source)
            }
        },
        release = release,
    )

    /** Runs [release] at most once. */
    override fun close() {
        // compareAndSet lets only one caller run release, even when several threads close at once.
        if (closed.compareAndSet(false, true)) release()
    }

    companion object {
        /**
         * Validates and freezes `https`/`file` items into a progressive playable.
         * Allows 1 to 32 items, each with a positive duration.
         */
        fun progressive(
            items: List<PlaybackItem>,
            openAtMs: Long = 0,
            release: () -> Unit = {},
            processing: Boolean = false,
            docShiftMs: Long = 0,
        ): Playable {
            // require throws IllegalArgumentException, so an empty list or more than 32 items is
            // rejected.
            require(items.size in 1..32)
            var sum = 0L
            for (item in items) {
                // A null duration fails here, because every item must add to the total.
                val duration = requireNotNull(item.durationUs)
                require(duration > 0L && (item.uri.scheme == "https" || item.uri.scheme == "file"))
                // addExact throws ArithmeticException on overflow instead of letting the total
                // wrap to a negative value.
                sum = Math.addExact(sum, duration)
            }
            // The copy keeps the items fixed even if the caller later changes its list.
            val frozen = items.toList()
            // The total is truncated to milliseconds with a floor of 1. For example, 1,500,000
            // plus 2,250,500 µs gives 3750 ms, while a total of 800 µs gives 1. Sources hold one
            // entry per item when any item has a source, and are empty otherwise.
            return Playable(
                files = emptyList(),
                durationMs = (sum / 1000).coerceAtLeast(1L),
                fenced = MutableStateFlow(false),
                sources = frozen.takeIf { clips -> clips.any { it.source != null } }
                    ?.map { it.source } ?: emptyList(),
                paired = null,
                itemCount = frozen.size,
                itemsProvider = { frozen },
                release = release,
                openAtMs = openAtMs.coerceAtLeast(0),
                processing = processing,
                docShiftMs = docShiftMs.coerceAtLeast(0),
            )
        }

        /**
         * A playable over `posestream://` items; a source, when present, must match its
         * item's duration.
         */
        internal fun streamed(
            items: List<PlaybackItem>,
            fenced: StateFlow<Boolean>,
            release: () -> Unit,
        ): Playable {
            // Uses the same count and duration checks as progressive, but takes the fenced flow
            // from the caller and leaves the start and shift offsets at 0.
            require(items.size in 1..32)
            var sum = 0L
            for (item in items) {
                val duration = requireNotNull(item.durationUs)
                require(duration > 0L)
                // A source whose durationUs differs from its item's duration causes the item to be
                // rejected.
                require(item.uri.scheme == "posestream" &&
                    (item.source == null || item.source.durationUs == duration))
                sum = Math.addExact(sum, duration)
            }
            val frozen = items.toList()
            return Playable(
                files = emptyList(),
                durationMs = (sum / 1000).coerceAtLeast(1L),
                fenced = fenced,
                sources = frozen.takeIf { clips -> clips.any { it.source != null } }
                    ?.map { it.source } ?: emptyList(),
                paired = null,
                itemCount = frozen.size,
                itemsProvider = { frozen },
                release = release,
            )
        }

        /**
         * A playable over `content://` items; a source, when present, must match its
         * item's duration.
         */
        internal fun channel(
            items: List<PlaybackItem>,
            fenced: StateFlow<Boolean>,
            release: () -> Unit,
        ): Playable {
            require(items.size in 1..32)
            var sum = 0L
            for (item in items) {
                val duration = requireNotNull(item.durationUs)
                require(duration > 0L)
                // Only content-scheme URIs pass here, so each factory accepts a single scheme, and
                // https or file items fail.
                require(item.uri.scheme == "content" &&
                    (item.source == null || item.source.durationUs == duration))
                sum = Math.addExact(sum, duration)
            }
            val frozen = items.toList()
            return Playable(
                files = emptyList(),
                durationMs = (sum / 1000).coerceAtLeast(1L),
                fenced = fenced,
                sources = frozen.takeIf { clips -> clips.any { it.source != null } }
                    ?.map { it.source } ?: emptyList(),
                paired = null,
                itemCount = frozen.size,
                itemsProvider = { frozen },
                release = release,
            )
        }
    }
}
