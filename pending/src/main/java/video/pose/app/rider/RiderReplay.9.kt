package video.pose.app.rider

import android.view.Surface
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import video.pose.app.album.AlbumAuthority
import video.pose.app.media.playback.IndexedPlaybackOwner
import video.pose.app.media.playback.ReplayPartTrace
import video.pose.app.media.playback.VerifiedOriginalByteReader
import video.pose.core.media.IndexedPlaybackCursor
import video.pose.core.media.IndexedPlaybackSelection
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayResume
import video.pose.core.media.ReplayRun

class RiderReplay : AutoCloseable {

  enum class Outcome {
    CLOSED,
    LOOKING,
    WAITING_UPLOAD,
    WAITING_MEDIA,
    SERVER_UNREACHABLE,
    BUFFERING,
    BUFFERING_INCOMPLETE,
    BUFFERING_UNREACHABLE,
    LOADED,
    FIRST_FRAME,
    PLAYING,
    ENDED,
    TRUNCATED,
    REST_NOT_SHOWN,
    UNAVAILABLE,
    TIMING_UNTRUSTED,
    REST_TIMING_UNTRUSTED,
    TIMING_PENDING,
    CANNOT_BE_SHOWN,
    PAIRING_ENDED,
    AUTHORITY_CHANGED,
    PLAYER_ERROR,
  }

  /**
   * The collaborators this class reaches through, injected so they can be replaced.
   */
  class Ports(
    val manifest: ReplayManifestSource,
    val mediaHost: String,
    val pairing: (String) -> Flow<String>,
    val connection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    val cameraNow: ((ReplayRun) -> CameraNow)? = null,
    val albumDenial: ((ReplayRun, () -> Set<String>) -> Flow<AlbumAuthority.LiveDenial>)? = null,
    val feeds: ReplayFeed.Factory? = null,
    val targetFeeds: ReplayFeed.TargetFactory? = null,
    /** Reads the kept bytes of an asset of a run. */
    val kept: (suspend (ReplayRun, ReplayAsset) -> ByteArray)? = null,
    val settledBufferAheadMs: Int? = null,
    /** The chunk size in bytes for ranged reads; null when not set. */
    val rangeBytes: Int? = null,
  )

  /**
   * generation defaults to 0 when the caller leaves it out.
   */
  data class Seek(
    val segment: Int,
    val startUs: Long,
    val endUs: Long,
    val positionUs: Long,
    val generation: Long = 0L,
  )

  private class Session(
    val selection: IndexedPlaybackSelection,
    val scope: CoroutineScope,
    resume: ReplayResume,
    val generation: Long,
  ) {
    // The @Volatile fields here may be written on one thread and read on another; @Volatile makes
    // each write visible to later reads without a lock.
    @Volatile var revoked = false
    @Volatile var terminal = false
    @Volatile var stopped: Triple<String, String, Outcome>? = null
    val fencing = AtomicBoolean()
    @Volatile var owner: IndexedPlaybackOwner? = null
    // Reading this before it is assigned throws UninitializedPropertyAccessException.
    lateinit var feed: ReplayFeed
    var teardown: IndexedPlaybackOwner.Teardown? = null
    var reader: VerifiedOriginalByteReader? = null
    var trouble: Trouble? = null
    var troubleLogged: Trouble? = null
    var trace: ReplayPartTrace? = null
    // Holds "bounds" until some other cause is assigned.
    @Volatile var cause: String = "bounds"
    var lastError: String? = null
    var logged: String? = null
    var fenceLogged = false
    var answered = false
    var aspect: Float? = null
    /** -1 while no picture is awaited. */
    var awaitingPicture = -1L
    // The horizon is in microseconds, so 120_000_000 is 120 seconds.
    val cursor = IndexedPlaybackCursor(selection, resume, horizonUs = 120_000_000L)
    var clockSegment = 0
    var firstPtsUs: Long? = null
    var awaitingBlank: Surface? = null
    var blankAskedMs: Long? = null
    var blankedMs: Long? = null
    @Volatile var detectedMs = 0L
    @Volatile var cloudOnly = false

    // Starts as the session's own selection; it is nullable so it can be cleared while the
    // selection itself stays fixed.
    @Volatile var selected: IndexedPlaybackSelection? = selection
    // Conflated, so any number of sends before a receive leave one pending signal, and a send
    // never suspends.
    val consumed = Channel<Unit>(Channel.CONFLATED)
    val manual = Channel<Unit>(Channel.CONFLATED)
    val refetch = Mutex()
  }

  /** Why a session could not show its replay. */
  private interface Trouble {
    data object UnknownRun : Trouble

    data class Unreachable(val reason: String) : Trouble
  }
}
