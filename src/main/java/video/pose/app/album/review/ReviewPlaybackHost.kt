/*
 * Routes album playback for a camera key to one of three paths (the device's own local album, a
 * local original copy, or the review channel cache) and opens the chosen path into a Playable
 * handle. The methods fit together as route, then awaitCapturable, then capture, which returns a
 * request carrying its own currentness predicate, then open or prepare, which re-check that
 * predicate after each suspending step. A Playable claimed during open is closed again if the
 * request goes stale, the handle is fenced, the coroutine is cancelled or an exception escapes, so
 * only a Ready answer hands the handle to the caller.
 */
package video.pose.app.album.review

import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import video.pose.app.album.AlbumPlaybackAnswer
import video.pose.app.album.AlbumPlaybackPort
import video.pose.app.album.AlbumPlaybackPreparation
import video.pose.app.album.AlbumPlaybackRequest
import video.pose.app.album.AlbumPlaybackRoute
import video.pose.app.album.AlbumReadKey
import video.pose.app.album.AlbumReadRequest
import video.pose.app.album.CuePosition
import video.pose.app.album.OwnLocalAlbumSource
import video.pose.app.album.Playable
import video.pose.app.album.PlaybackItem

/**
 * Album playback port backed by the own-local album source and the review channel cache.
 */
internal class ReviewPlaybackHost(
    private val deviceId: String,
    private val ownLocal: OwnLocalAlbumSource,
    val cache: ReviewCacheAuthority,
    private val currentScope: () -> ReviewChannelScope?,
    private val mounted: () -> Boolean,
    private val awaitWarm: suspend (() -> Boolean) -> Boolean = { ready -> ready() },
    private val channelEnabled: Boolean = true,
) : AlbumPlaybackPort {

    // Returns null when unmounted. A key whose cameraId equals deviceId goes OWN_LOCAL, and any
    // other key goes CHANNEL, or ORIGINAL_COPY when the channel is disabled. For example, with
    // deviceId "A", a key with cameraId "B" and channelEnabled false, the result is ORIGINAL_COPY.
    override fun route(key: AlbumReadKey): AlbumPlaybackRoute? = when {
        !mounted() -> null
        key.cameraId == deviceId -> AlbumPlaybackRoute.OWN_LOCAL
        else -> when {
            channelEnabled -> AlbumPlaybackRoute.CHANNEL
            else -> AlbumPlaybackRoute.ORIGINAL_COPY
        }
    }

    // Each branch binds its own currentness predicate into the request, and admitted re-evaluates
    // that predicate later in open, prepare and knownMomentPosition.
    override fun capture(key: AlbumReadKey, route: AlbumPlaybackRoute): AlbumPlaybackRequest? {
        if (!mounted()) return null
        when (route) {
            AlbumPlaybackRoute.OWN_LOCAL -> {
                val local = ownLocal.capture(key, "Video", current = mounted) ?: return null
                // The request stays current only while mounted and while the own-local source
                // still treats the captured read request as current.
                return AlbumPlaybackRequest(key, route, this, local) { mounted() && local.current(ownLocal) }
            }

            AlbumPlaybackRoute.ORIGINAL_COPY -> {
                val local = ownLocal.captureCopy(key, "Video", current = mounted) ?: return null
                return AlbumPlaybackRequest(key, route, this, local) { mounted() && local.current(ownLocal) }
            }

            AlbumPlaybackRoute.CHANNEL -> {
                if (!channelEnabled) return null
                // With no active channel scope there is nothing to bind to, so capture fails at
                // once; waiting for a scope happens only in awaitCapturable.
                val scope = currentScope() ?: return null
                val source = try {
                    ReviewReadSource.Channel(
                        scope = scope,
                        key = ReviewVideoKey(
                            run = ReviewRunKey(key.riderId, key.sessionId, key.runId),
                            cameraId = key.cameraId,
                        ),
                    )
                } catch (_: IllegalArgumentException) {
                    // If ReviewRunKey or ReviewVideoKey rejects the key's ids with
                    // IllegalArgumentException, capture returns null instead of throwing.
                    return null
                }
                return AlbumPlaybackRequest(key, route, this, source) {
                    // The captured scope is compared by equality, so switching to any other scope
                    // makes the request stale even though a scope still exists.
                    mounted() && currentScope() == scope
                }
            }
        }
    }

    // Unmounted wins over everything, and own-local routes are always capturable. Copies defer to
    // copyReady. Channel routes suspend in awaitWarm only when no scope exists yet, and the
    // default awaitWarm evaluates the predicate once without waiting.
    override suspend fun awaitCapturable(key: AlbumReadKey, route: AlbumPlaybackRoute): Boolean =
        when {
            !mounted() -> false
            route == AlbumPlaybackRoute.OWN_LOCAL -> true
            route == AlbumPlaybackRoute.ORIGINAL_COPY -> ownLocal.copyReady(key)
            !channelEnabled -> false
            currentScope() != null -> true
            else -> awaitWarm { mounted() && currentScope() != null }
        }

    // The identity check on owner rejects requests captured by a different host instance, even
    // when their predicate would pass.
    private fun admitted(request: AlbumPlaybackRequest): Boolean =
        request.owner === this && request.current()

    override suspend fun open(request: AlbumPlaybackRequest): AlbumPlaybackAnswer {
        if (!admitted(request)) return AlbumPlaybackAnswer.Unavailable(retryable = false)
        // Holds the Playable this call owns until it is returned, so the catch blocks can close
        // it.
        var claimed: Playable? = null
        return try {
            when (request.route) {
                AlbumPlaybackRoute.OWN_LOCAL, AlbumPlaybackRoute.ORIGINAL_COPY -> {
                    val local = request.attachment as? AlbumReadRequest
                        ?: return AlbumPlaybackAnswer.Unavailable(retryable = false)
                    val opened = ownLocal.open(local)
                        ?: run {
                            // Cloud fallback is offered only while the request is still admitted
                            // and the source reports a local-only miss for the key. The same flag
                            // also sets offline.
                            val cloud = admitted(request) && ownLocal.localOnlyMiss(request.key)
                            // Wrapped in runCatching so that a failure while logging cannot change
                            // the answer returned.
                            runCatching {
                                Log.i(
                                    "PoseWatch",
                                    "event=play open unavailable route=" + request.route.name.lowercase() +
                                        " own=" + (request.key.cameraId == deviceId) +
                                        " fallback=" + (if (cloud) "cloud" else "none"),
                                )
                            }
                            return AlbumPlaybackAnswer.Unavailable(
                                retryable = false,
                                cloud = cloud,
                                offline = cloud,
                            )
                        }
                    claimed = opened
                    val answer = AlbumPlaybackAnswer.Ready(opened)
                    // Throws CancellationException if the coroutine was cancelled. The outer catch
                    // then closes claimed before rethrowing.
                    coroutineContext.ensureActive()
                    // Admission is re-checked after the suspending open, and a handle whose fenced
                    // flag is already set is closed rather than returned.
                    if (!admitted(request) || opened.fenced.value) {
                        opened.close()
                        claimed = null
                        AlbumPlaybackAnswer.Unavailable(retryable = false)
                    } else {
                        answer
                    }
                }

                AlbumPlaybackRoute.CHANNEL -> {
                    val channel = request.attachment as? ReviewReadSource.Channel
                        ?: return AlbumPlaybackAnswer.Unavailable(retryable = false)
                    val answer = when (val read = cache.open(channel, ReviewReadPurpose.PLAYER)) {
                        is ReviewReadAnswer.Ready -> {
                            val session = read.session
                            // claimed is not yet assigned if building the items or the Playable
                            // throws, so the session is closed here to avoid leaking it.
                            claimed = try {
                                val items = session.files.map { PlaybackItem(it.uri, it.durationUs, it.source) }
                                Playable.channel(items, session.fenced, session::close)
                            } catch (failure: Throwable) {
                                session.close()
                                throw failure
                            }
                            AlbumPlaybackAnswer.Ready(claimed)
                        }

                        is ReviewReadAnswer.Failed -> when (read.reason) {
                            // PREPARING and PENDING map to Preparing. UNAVAILABLE is retryable
                            // with cloud fallback. STALE, INVALID and UNSUPPORTED are final with
                            // no cloud fallback. Any other reason is final but offers cloud.
                            ReviewReadFailure.PREPARING, ReviewReadFailure.PENDING -> AlbumPlaybackAnswer.Preparing
                            ReviewReadFailure.UNAVAILABLE -> AlbumPlaybackAnswer.Unavailable(
                                retryable = true,
                                cloud = true,
                            )
                            ReviewReadFailure.STALE, ReviewReadFailure.INVALID, ReviewReadFailure.UNSUPPORTED ->
                                AlbumPlaybackAnswer.Unavailable(retryable = false)
                            else -> AlbumPlaybackAnswer.Unavailable(retryable = false, cloud = true)
                        }
                    }
                    coroutineContext.ensureActive()
                    // claimed is null for failed reads, so only a Ready answer can be closed and
                    // downgraded here.
                    if (!admitted(request) || claimed?.fenced?.value == true) {
                        claimed?.close()
                        claimed = null
                        AlbumPlaybackAnswer.Unavailable(retryable = false)
                    } else {
                        answer
                    }
                }
            }
        } catch (cancellation: CancellationException) {
            claimed?.close()
            throw cancellation
        } catch (_: Exception) {
            // Any non-cancellation exception releases the handle and becomes a final Unavailable
            // that offers cloud fallback.
            claimed?.close()
            AlbumPlaybackAnswer.Unavailable(retryable = false, cloud = true)
        }
    }

    // Only channel requests can resolve a moment position, and a cue from a different camera than
    // the request's key yields null. The cache result is dropped if the request went stale during
    // the lookup.
    override fun knownMomentPosition(request: AlbumPlaybackRequest, position: CuePosition): Long? {
        if (!admitted(request)) return null
        if (position.cameraId != request.key.cameraId) return null
        val source = request.attachment as? ReviewReadSource.Channel ?: return null
        return cache.knownMomentPosition(source, position.streamId, position.sourcePtsUs)
            ?.takeIf { admitted(request) }
    }

    override suspend fun prepare(request: AlbumPlaybackRequest): AlbumPlaybackPreparation {
        if (!admitted(request)) return AlbumPlaybackPreparation.Unavailable(retryable = false)
        // Preparation exists only for channel routes; own-local and copy requests are reported as
        // final Unavailable.
        if (request.route != AlbumPlaybackRoute.CHANNEL) return AlbumPlaybackPreparation.Unavailable(retryable = false)
        if (!channelEnabled) return AlbumPlaybackPreparation.Unavailable(retryable = false)
        val source = request.attachment as? ReviewReadSource.Channel
            ?: return AlbumPlaybackPreparation.Unavailable(retryable = false)
        val answer = cache.prepareSource(source)
        // Cancellation is checked, and admission re-checked, after the cache call, so a retained
        // result is not reported for a request that went stale meanwhile.
        coroutineContext.ensureActive()
        if (!admitted(request)) return AlbumPlaybackPreparation.Unavailable(retryable = false)
        // A failed preparation is retryable unless its reason is STALE, INVALID or UNSUPPORTED,
        // the same final set that open treats as non-retryable.
        return when (answer) {
            is ReviewCacheAnswer.Retained -> AlbumPlaybackPreparation.Retained(answer.complete)
            is ReviewCacheAnswer.Failed -> AlbumPlaybackPreparation.Unavailable(
                retryable = answer.reason !in setOf(
                    ReviewReadFailure.STALE,
                    ReviewReadFailure.INVALID,
                    ReviewReadFailure.UNSUPPORTED,
                ),
            )
        }
    }
}
