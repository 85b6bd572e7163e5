package video.pose.app.rider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import video.pose.core.media.ReplayManifestPage
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayRun

/**
 * Answers the first page by asking the shared owner while the own copy is read in the
 * background; later pages come from the own source alone.
 */
internal class RiderReplaySharingFirstPage(
    private val own: ReplayManifestSource,
    private val background: CoroutineScope,
    private val shared: suspend (ReplayRun, Long) -> ReplayManifestPage?,
    private val authorize: suspend (ReplayRun, ReplayManifestPage) -> ReplayManifestResult?,
    private val refusedLater: (ReplayRun) -> Unit,
    private val report: (String) -> Unit,
) : ReplayManifestSource {
    /**
     * A non-null cursor never reaches the shared owner; only a first page (null cursor) is raced.
     */
    override suspend fun page(
        run: ReplayRun,
        after: String?,
    ): ReplayManifestResult {
        // a cursor continues a page already begun: only the own source answers it
        if (after != null) return own.page(run, after)
        // Taken before both queries, so the reported ms covers the shared query and its
        // authorization.
        val startedNs = System.nanoTime()
        // the own read starts first so that it overlaps the shared query
        val asked = background.async { own.page(run, after) }
        // Suspends here while the own read already runs in the background.
        val sharedTry = shared(run, 0)
        // An admitted shared page is returned without waiting for the own read, which is then only
        // watched.
        admitted(authorize, run, sharedTry)?.let { return pageTold(report, startedNs, "copy_at_once", pageWatched(background, asked, refusedLater, run, it)) }
        // Otherwise the pending own read is handed on together with the shared query.
        return coroutineScope {
            sharingFirstPageScope(asked, shared, run, { admitted(authorize, run, it) }, { pageWatched(background, asked, refusedLater, run, it) }) { via, answer ->
                answer?.let { pageTold(report, startedNs, via, it) }
            }!!
        }
    }
    /**
     * Reports how the first page was answered and how long it took; a failing report
     * is ignored
     */
    private fun pageTold(
        report: (String) -> Unit,
        startedNs: Long,
        via: String,
        answer: ReplayManifestResult,
    ): ReplayManifestResult {
        runCatching {
            // Integer division truncates, so 2_900_000 ns reports ms=2.
            report("event=first_page via=$via ms=${(System.nanoTime() - startedNs) / 1_000_000} answer=${answer::class.simpleName}")
        }
        return answer
    }
    /**
     * Returns the early answer and, once the own source answers as well, tells
     * refusedLater if that answer denies the replay
     */
    private fun pageWatched(
        background: CoroutineScope,
        asked: Deferred<ReplayManifestResult>,
        refusedLater: (ReplayRun) -> Unit,
        run: ReplayRun,
        answer: ReplayManifestResult,
    ): ReplayManifestResult {
        // Launched, not awaited, so the caller gets the early answer before the own source
        // finishes.
        background.launch {
            val later = asked.await()
            if (deniesReplay(later)) refusedLater(run)
        }
        return answer
    }
}

/**
 * The shared page, if there is one and the authorization answers it with a page
 */
internal suspend fun admitted(
    authorize: suspend (ReplayRun, ReplayManifestPage) -> ReplayManifestResult?,
    run: ReplayRun,
    page: ReplayManifestPage?,
): ReplayManifestResult? {
    if (page == null) return null
    // Any result other than a Page, including null, counts as not admitted.
    return authorize(run, page) as? ReplayManifestResult.Page
}
