/*
 * Sends a frozen comparison into a chat and reopens stored ones, refusing either when the captured
 * account context has gone stale. A send re-checks the authority, loads a fresh snapshot and
 * matches its identity, project, revision and digest before calling send. Opening runs in two
 * phases: openComparison reloads the payload and publishes a request on requests, then
 * takeOpenRequest claims it by id, reloads again and keeps it only if the digest still matches and
 * no newer generation intervened. Writes to openGeneration, requests and claimedRequest all happen
 * under AccountCommitFence.monitor.
 */
package video.pose.app.chat

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import video.pose.app.account.AccountSession
import video.pose.app.album.SavedComparisonIdentity
import video.pose.app.album.SavedComparisonTalkSnapshot
import video.pose.app.chat.state.AccountChatState
import video.pose.app.chat.state.AccountCommitFence

class TalkComparisonActions internal constructor(
    owner: String,
    private val state: AccountChatState,
    principal: () -> AccountSession.AuthenticatedPrincipalSnapshot?,
    admitted: () -> Boolean,
    parent: CoroutineScope,
    private val send: suspend (
        TalkComparisonContext,
        FrozenTalkComparison,
    ) -> String?,
    internal val reload: suspend (
        TalkComparisonContext,
        String,
    ) -> FrozenTalkComparison?,
    private val snapshotForTalk: (
        suspend (
            projectId: String,
            revision: Long,
            identity: SavedComparisonIdentity,
        ) -> SavedComparisonTalkSnapshot?
    )? = null,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    internal val authority = TalkComparisonAuthority(
        owner,
        state,
        principal,
        admitted,
    )
    /**
     * A SupervisorJob parented to the caller's Job means cancelling the parent cancels this work,
     * while one failed coroutine does not cancel its siblings.
     */
    private val scope = CoroutineScope(
        parent.coroutineContext +
            SupervisorJob(parent.coroutineContext[Job]) +
            dispatcher,
    )
    internal val requests = MutableStateFlow<TalkComparisonOpenRequest?>(null)
    /**
     * Set only when takeOpenRequest succeeds; requestCurrent compares against it by reference.
     */
    private var claimedRequest: TalkComparisonOpenRequest? = null

    // Bumped on every open, claim and invalidation so that pending reloads can tell they are stale.
    internal var openGeneration = 0L
    /**
     * Read-only view of requests for observers.
     */
    internal val openRequest: StateFlow<TalkComparisonOpenRequest?> = requests

    internal fun captureComparisonContext(
        expectedSourceIdentity: SavedComparisonIdentity,
    ): TalkComparisonContext? = authority.capture(expectedSourceIdentity)

    internal fun sendComparison(
        expectedContext: TalkComparisonContext,
        payload: FrozenTalkComparison,
        projectId: String,
        expectedRevision: Long,
    ): Deferred<TalkComparisonSendResult> {
        // The payload is decoded again from its canonical JSON, so the digest checked below and
        // the value passed to send come from that decoding; a null result is refused with
        // stale_comparison.
        val frozen = FrozenTalkComparison.decode(payload.canonicalJson)
        if (
            frozen == null ||
            !authority.current(expectedContext) ||
            projectId.isBlank() ||
            expectedRevision < 0
        ) {
            // Early refusals return an already-completed Deferred and start no coroutine.
            return CompletableDeferred(
                TalkComparisonSendResult.Refused("stale_comparison"),
            )
        }
        return scope.async {
            try {
                // Checked again because the context may have changed between scheduling and
                // running.
                if (!authority.current(expectedContext)) {
                    return@async TalkComparisonSendResult.Refused(
                        "stale_comparison",
                    )
                }
                // With no snapshotForTalk supplied, every send that reaches this point is refused
                // with comparison_source_unavailable.
                val freshSnapshot =
                    snapshotForTalk?.invoke(
                        projectId,
                        expectedRevision,
                        expectedContext.sourceIdentity,
                    ) ?: return@async TalkComparisonSendResult.Refused(
                        "comparison_source_unavailable",
                    )
                // The authority is checked once more because the snapshot lookup suspended.
                if (
                    freshSnapshot.identity != expectedContext.sourceIdentity ||
                    freshSnapshot.projectId != projectId ||
                    freshSnapshot.revision != expectedRevision ||
                    freshSnapshot.payload.digest != frozen.digest ||
                    !authority.current(expectedContext)
                ) {
                    return@async TalkComparisonSendResult.Refused(
                        "comparison_source_changed",
                    )
                }
                // A null message id from send is reported as comparison_not_stored.
                send(expectedContext, frozen)
                    ?.let(TalkComparisonSendResult::Stored)
                    ?: TalkComparisonSendResult.Refused("comparison_not_stored")
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so structured cancellation still works; any other
                // exception becomes a refusal.
                throw cancellation
            } catch (exception: Exception) {
                TalkComparisonSendResult.Refused("comparison_not_stored")
            }
        }
    }

    fun openComparison(messageId: String): Job {
        // Bumping the generation and clearing both requests before reloading makes any earlier
        // open still in flight fail its generation check. Math.addExact throws instead of wrapping
        // on overflow.
        val (generation, context) = synchronized(AccountCommitFence.monitor) {
            openGeneration = Math.addExact(openGeneration, 1L)
            requests.value = null
            claimedRequest = null
            // The expected identity is built from the current principal scope; with no scope the
            // context is null and the launched job returns at once.
            openGeneration to state.scope?.let { principalScope ->
                authority.capture(
                    SavedComparisonIdentity(
                        principalScope.accountId,
                        principalScope.identityEpoch,
                    ),
                )
            }
        }
        return scope.launch {
            if (context == null || !context.current()) return@launch
            val payload = try {
                reload(context, messageId)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                null
            } ?: return@launch
            // Publishes only if no open, claim or invalidate ran during the reload; for example,
            // open sets 3, a second open sets 4, and the first reload's result is dropped.
            synchronized(AccountCommitFence.monitor) {
                if (
                    openGeneration == generation &&
                    authority.current(context)
                ) {
                    // The random request id is what a caller must hand back to takeOpenRequest.
                    requests.value = TalkComparisonOpenRequest(
                        UUID.randomUUID().toString(),
                        messageId,
                        context.scope,
                        payload,
                        context,
                    )
                }
            }
        }
    }

    internal suspend fun takeOpenRequest(requestId: String): TalkComparisonOpenRequest? {
        // A matching id clears the request and bumps the generation even when the context then
        // proves stale, so a request can be claimed at most once.
        val (claimed, claimedGeneration) = synchronized(AccountCommitFence.monitor) {
            val current = requests.value ?: return null
            if (current.requestId != requestId) return null
            requests.value = null
            claimedRequest = null
            openGeneration = Math.addExact(openGeneration, 1L)
            (current.takeIf { authority.current(it.context) } ?: return null) to openGeneration
        }
        val final = try {
            reload(claimed.context, claimed.messageId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            null
        } ?: return null
        // Kept only if the second reload still yields the published digest and nothing bumped the
        // generation meanwhile; with generation 5 after the claim, an invalidate during reload
        // makes it 6 and the claim returns null.
        return synchronized(AccountCommitFence.monitor) {
            claimed.takeIf {
                openGeneration == claimedGeneration &&
                    final.digest == claimed.payload.digest &&
                    authority.current(claimed.context)
            }?.also { claimedRequest = it }
        }
    }

    /**
     * Reference equality means only the exact object returned by the last successful claim passes,
     * and only while its context is still current.
     */
    internal fun requestCurrent(request: TalkComparisonOpenRequest): Boolean = synchronized(AccountCommitFence.monitor) {
            claimedRequest === request && authority.current(request.context)
        }

    /**
     * Drops both the published and the claimed request and stales every pending open and claim.
     */
    fun invalidate() {
        synchronized(AccountCommitFence.monitor) {
            openGeneration = Math.addExact(openGeneration, 1L)
            requests.value = null
            claimedRequest = null
        }
    }
}
