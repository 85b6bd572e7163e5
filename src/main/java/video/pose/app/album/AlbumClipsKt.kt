@file:JvmName("AlbumClipsKt")

package video.pose.app.album

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Inert defaults for sources that do not report these.
internal val noLoadFailure: StateFlow<Boolean> = MutableStateFlow(false)
/**
 * Null is the no-notice value; one instance is shared by every default source.
 */
internal val noOtherAccount: StateFlow<OtherAccountNotice?> = MutableStateFlow(null)

/** A source with no deleted runs. */
internal val noDeletedRuns: StateFlow<Set<ClipKey>> = MutableStateFlow(emptySet())
/**
 * Typed read-only, so the default copyChanges stays at 0.
 */
internal val noCopyChanges: StateFlow<Long> = MutableStateFlow(0L)

/** A source with no transfer to show. */
internal val noTransferSpeeds: StateFlow<Map<ClipKey, Long>> = MutableStateFlow(emptyMap())

// A source never opened has no open progress to show.
internal val noOpenProgress: StateFlow<OpenProgress?> = MutableStateFlow(null)
