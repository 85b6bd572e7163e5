/*
 * Turns an album share URI into an open ProviderRead after checking the URI shape, the locator,
 * its expiry and mint, and the caller. PLAYER and COMPARE locators reuse their mint and frozen
 * final list, while other purposes begin a fresh attempt and re-admit within five seconds.
 * Everything acquired along the way (admission attempt, cleanup ticket, channel) is handed to the
 * lease once it is published; otherwise it is released in finally.
 */
package video.pose.app.album.review

import android.content.ContentResolver
import android.net.Uri
import android.os.Process

import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

import video.pose.app.album.review.ReviewCacheAuthority.Failure
import video.pose.app.album.review.ReviewCacheAuthority.ProviderRead
import video.pose.app.album.review.ReviewCacheAuthority.ReadCleanup
import video.pose.app.chat.state.AccountCommitFence

// Resolves a provider URI to an open read of one cached review file, or null when the
// locator is unknown, expired, not current, refused to the caller, or the read fails.
internal suspend fun ReviewCacheAuthority.providerReadOnIo(
    uri: Uri,
    callerUid: Int,
    produced: (ProviderRead) -> Unit,
): ProviderRead? {
    val segments = uri.pathSegments
    if (uri.scheme != ContentResolver.SCHEME_CONTENT ||
        uri.authority != "$applicationId.albumshare" ||
        segments.size != 3 ||
        segments[0] != "read"
    ) return null
    val locator =
        synchronized(registry) { registry[segments[1]] } ?: return null
    // The URI only selects the locator; its file, expiry and mint must still hold.
    if (locator.fileId != segments[2] ||
        locator.expires <= elapsedMs() ||
        !current(locator.mint)
    ) return null
    val heldPlayer =
        locator.purpose == ReviewReadPurpose.PLAYER || locator.purpose == ReviewReadPurpose.COMPARE
    // Held sessions are readable only from within this process's uid.
    if (heldPlayer && callerUid != Process.myUid()) return null
    var admission: ReviewReadAttempt? = null
    var channel: FileChannel? = null
    var cleanup: ReadCleanup.Ticket? = null
    var published = false
    try {
        // Non-held reads get their own attempt, kept in admission so that release or the finally
        // block retires it.
        val guardAttempt =
            if (heldPlayer) locator.mint
            else begin(locator.source).also { admission = it }
        // Held reads use the frozen finals; others must re-admit, and a timeout counts as
        // UNAVAILABLE.
        val finals = if (heldPlayer) {
            locator.frozen ?: throw Failure(ReviewReadFailure.STALE)
        } else {
            (withTimeoutOrNull(5_000L) { admitLocator(locator, guardAttempt) }
                ?: throw Failure(ReviewReadFailure.UNAVAILABLE)).finals
        }
        // Stop before reserving cleanup or opening the file if the caller was cancelled.
        coroutineContext.ensureActive()
        val file = finals.singleOrNull { it.fileId == locator.fileId }
            ?: throw Failure(ReviewReadFailure.STALE)
        val reservation = ReviewCacheAuthority.readCleanup.reserve()
            ?: throw Failure(ReviewReadFailure.UNAVAILABLE)
        cleanup = reservation
        val opened = files.open(file.relativePath)
        channel = opened
        // A size mismatch throws, which the generic catch turns into null.
        require(opened.size() == file.sizeBytes)
        guard(guardAttempt)
        guard(locator.mint)
        val readId = readSequence.incrementAndGet()
        val lease = ProviderRead(
            sizeBytes = file.sizeBytes,
            displayName = "Review ${file.ordinal + 1}.mp4",
            amount = opened,
            current = { current(guardAttempt) && current(locator.mint) },
            release = {
                activeReads.remove(readId)
                admission?.let(::retire)
            },
            cleanup = reservation,
        )
        // Register under the account commit fence after re-checking both attempts.
        synchronized(AccountCommitFence.monitor) {
            // Rechecks both attempts under the fence monitor just before the read becomes visible
            // in activeReads.
            guard(guardAttempt)
            guard(locator.mint)
            activeReads[readId] = lease
        }
        // From here the lease owns the channel, ticket and admission, so finally leaves them
        // alone.
        published = true
        produced(lease)
        return lease
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (failure: Failure) {
        // A refusal fences every live attempt on the locator's source.
        if (failure.reason == ReviewReadFailure.REFUSED) {
            invalidate(ReviewReadInvalidation.Source(locator.source))
        }
    } catch (_: Exception) {
        // Any other failure yields no read.
    } finally {
        // Before publication, closes any opened channel through the ticket, frees its slot and
        // retires the admission attempt.
        if (!published) {
            val abandoned = channel
            cleanup?.finish { abandoned?.close() }
            admission?.let(::retire)
        }
    }
    return null
}
