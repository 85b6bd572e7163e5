package video.pose.app.rider

import android.os.Handler
import android.os.Looper
import video.pose.core.media.ReplayManifestResult
import video.pose.core.media.ReplayManifestSource
import video.pose.core.media.ReplayRun
import video.pose.core.media.ReplayTiming

/**
 * The replay lab (LabReplayFenceReceiver): the replay the app opened last, whose manifest reads pass
 * through [manifest], so that a request can shrink the next page's bounds, withdraw their timing or
 * refuse the page, and stall the main thread while the replay fences.
 */
internal object ReplayLab {
    private class Request(val shrinkUs: Long, val refuse: Boolean, val withdraw: Boolean)

    @Volatile private var replay: RiderReplay? = null
    @Volatile private var armed: Request? = null

    fun opened(replay: RiderReplay): RiderReplay = replay.also { this.replay = it }

    fun manifest(source: ReplayManifestSource): ReplayManifestSource = object : ReplayManifestSource {
        override suspend fun page(run: ReplayRun, after: String?): ReplayManifestResult {
            val result = source.page(run, after)
            val request = armed?.takeIf { result is ReplayManifestResult.Page } ?: return result
            armed = null
            if (request.refuse) return ReplayManifestResult.Refused(403, "lab_refused")
            val page = (result as ReplayManifestResult.Page).page
            return ReplayManifestResult.Page(page.copy(bounds = page.bounds.map {
                it.copy(toUs = it.toUs?.minus(request.shrinkUs), timing = if (request.withdraw) ReplayTiming.UNTRUSTED else it.timing)
            }))
        }
    }

    /** Reopens the open replay from the cloud alone. */
    fun cloud(): String = "cloud=${replay?.cloudForLab() ?: false}"

    /** Arms the next manifest page and wakes the replay to read it; the main thread then stalls [delayMainMs]. */
    fun request(shrinkMs: Long, delayMainMs: Long, refuse: Boolean, withdraw: Boolean): String {
        val current = replay ?: return "no replay"
        armed = Request(shrinkMs * 1_000, refuse, withdraw)
        current.checkAgain()
        if (delayMainMs > 0) Handler(Looper.getMainLooper()).post { Thread.sleep(delayMainMs) }
        return "armed shrinkMs=$shrinkMs delayMainMs=$delayMainMs refuse=$refuse withdraw=$withdraw"
    }
}
