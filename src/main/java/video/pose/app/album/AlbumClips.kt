package video.pose.app.album

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The album's clips and what can be done with them. Optional members have inert
 * defaults, so an implementation overrides only the pieces it supports.
 */
interface AlbumClips {
    /**
     * Required, like [hide]; neither has an inert default.
     */
    fun unhide(clip: ClipKey)
    /**
     * Required; progress shows in [loading], and failure shows in [loadFailed] only where a source
     * overrides it.
     */
    fun refresh()

    /** A clip's poster is wanted on screen; inert by default. */
    fun wantPoster(clip: ClipKey) {}

    /** A clip's cover poster is wanted on screen; inert by default. */
    fun wantCoverPoster(clip: ClipKey) {}

    /** Diagnostics-only lifecycle hint; inert by default. */
    fun lifecycleHint() {}
    /**
     * Required; [downloadFirst] calls this unless overridden.
     */
    fun download(clip: ClipKey, cameraId: String)
    /** Removes the phone's downloaded copy of the clip. */
    fun removeDownload(clip: ClipKey, cameraId: String)
    /** Deletes the given clips for good, all in one call. */
    fun deletePermanently(clips: List<ClipKey>)
    /** Empties the recycle bin. */
    fun emptyRecycleBin()
    /** Runs that have been deleted and are kept out of the album. */
    val deletedRuns: StateFlow<Set<ClipKey>> get() = noDeletedRuns

    /** Durable notices for the current account. */
    val lifecycleNotices: Flow<LifecycleNotice> get() = emptyFlow()

    /** A counter that changes whenever a local copy row changes. */
    val copyChanges: StateFlow<Long> get() = noCopyChanges

    /** Current copy progress for a clip. */
    suspend fun copyProgress(clip: ClipKey, cameraId: String): CopyProgress = CopyProgress.NONE

    /** Transfer speed per clip, for the transfers on screen. */
    val transferSpeeds: StateFlow<Map<ClipKey, Long>> get() = noTransferSpeeds

    /** Whether transfer speeds are currently on screen. */
    fun transferSpeedsVisible(visible: Boolean) {}

    /** A clip is being watched, optionally on a given camera. */
    fun watching(clip: ClipKey, cameraId: String?) {}

    /** Cancels the waiting request for this clip and camera. */
    fun cancelPending(clip: ClipKey, cameraId: String) {}

    /** Downloads the clip; by default the same as [download]. */
    fun downloadFirst(clip: ClipKey, cameraId: String) = download(clip, cameraId)

    /**
     * Not suspending, so an override must answer at once; 0 unless overridden.
     */
    fun copyBytes(clip: ClipKey, cameraId: String): Long = 0

    /** Whether the copy is waiting behind other copies. */
    fun copyQueuedBehind(clip: ClipKey, cameraId: String): Boolean = false

    /** The playback port; unavailable by default. */
    val playback: AlbumPlaybackPort get() = AlbumPlaybackPort.UNAVAILABLE
    suspend fun share(clip: ClipKey, cameraId: String): Shareable?
    /**
     * Null unless overridden; the prepareOwnLocal calls below all answer Unavailable unless
     * overridden.
     */
    fun captureOwnLocalRead(clip: Clip, cameraId: String): AlbumReadRequest? = null
    /**
     * This form does not delegate to the maxItems form, so overriding one leaves the other
     * Unavailable.
     */
    suspend fun prepareOwnLocalShare(request: AlbumReadRequest): AlbumShareResult = AlbumShareResult.Unavailable
    suspend fun prepareOwnLocalShare(
        request: AlbumReadRequest,
        maxItems: Int,
    ): AlbumShareResult = AlbumShareResult.Unavailable
    suspend fun prepareOwnLocalExport(
        request: AlbumReadRequest,
        trim: RunTrim,
    ): AlbumShareResult = AlbumShareResult.Unavailable
    /**
     * Overrides inherit the default of 32 items, since Kotlin does not let an override declare its
     * own default.
     */
    suspend fun prepareOwnLocalOriginal(
        request: AlbumReadRequest,
        maxItems: Int = 32,
    ): AlbumShareResult = AlbumShareResult.Unavailable
    /**
     * Required; [openProgress] stays null for sources that keep its default.
     */
    suspend fun open(
        clip: ClipKey,
        cameraId: String,
    ): Playable?
    fun hide(clip: ClipKey)

    /** The album's clips. */
    val clips: StateFlow<List<Clip>>

    /** Whether a refresh is in progress. */
    val loading: StateFlow<Boolean>

    /** Progress of the current open; null when there is none. */
    val openProgress: StateFlow<OpenProgress?> get() = noOpenProgress

    /** True while the last list load failed. */
    val loadFailed: StateFlow<Boolean> get() = noLoadFailure

    /** A notice about another account; null when there is none. */
    val otherAccount: StateFlow<OtherAccountNotice?> get() = noOtherAccount
}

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
