package video.pose.app.ui.media

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LinkImportStore(
    private val scope: CoroutineScope,
    private val remote: LinkImportRemote,
    /**
     * Called for each job that left the queue without failing.
     */
    private val onPublished: (LinkJob) -> Unit = {},
) {
    // Jobs per channel, newest first. Each update swaps in a new map, so writers loop on
    // compare-and-set.
    private val state = MutableStateFlow<Map<String, List<LinkJob>>>(emptyMap())
    val jobs: StateFlow<Map<String, List<LinkJob>>> = state.asStateFlow()

    private val watched = mutableSetOf<String>()
    /** The read in flight per channel. */
    private val running = HashMap<String, Job>()
    /** Removed locally but not yet off the queue: keeps it out of reads that happen in between. */
    private val removed = HashSet<String>()
    /** Numbers the ids of jobs that exist only locally. */
    private val local = AtomicLong(0)

    /** Remember this channel and read its jobs. */
    fun watch(channel: String) {
        synchronized(watched) { watched.add(channel) }
        refresh(channel)
    }

    /** Reads every watched channel again. */
    fun hint() { synchronized(watched) { watched.toList() }.forEach(::refresh) }

    fun refresh(channel: String) {
        // One read per channel at a time.
        synchronized(running) {
            val now = running[channel]
            // A refresh asked for while a read runs is dropped, not queued; a finished or
            // cancelled read is replaced.
            if (now != null && now.isActive) return
            running[channel] = scope.launch { readOnce(channel) }
        }
    }

    // Jobs present before the read began and missing from it are taken as gone. Later additions
    // and local jobs survive unless the read lists the same id.
    private suspend fun readOnce(channel: String) {
        val before = state.value[channel].orEmpty()
        val read = remote.list(channel) ?: return   // can't read it: keep what's on screen
        val fetched = read.filter { job -> synchronized(removed) { job.id !in removed } }
        while (true) {
            val current = state.value
            val jobs = current[channel].orEmpty()
            // A job added since our read began is not in `fetched`; keep it.
            val kept = jobs.filter { job ->
                (job.local || job.id !in before.map(LinkJob::id)) && fetched.none { it.id == job.id }
            }
            // If another write landed since current was read, the merge is redone against the new
            // state so that write isn't lost.
            if (state.compareAndSet(current, current + (channel to fetched + kept))) {
                // Forget removed ids the remote no longer lists.
                synchronized(removed) { removed.retainAll(read.map(LinkJob::id).toSet()) }
                // Jobs that left the queue without failing are reported as published.
                for (job in before.filter { !it.local && it.stage != LinkStage.FAILED
                    && read.none { n -> n.id == it.id } && synchronized(removed) { it.id !in removed } }) {
                    // A throwing callback is swallowed so the remaining jobs are still reported.
                    runCatching { onPublished(job) }
                }
                return
            }
        }
    }

    /** Start an import; a link the remote refuses is listed as a failed local job. */
    fun start(url: String, channel: String, folder: String?, isPublic: Boolean) {
        // Watching first makes later hints read this channel again too.
        watch(channel)
        scope.launch {
            when (val result = remote.start(url, channel, folder, isPublic)) {
                is LinkStart.Started -> put(result.job)
                // Refused outright: there's no job id, so the refusal lands on the list as a failure
                // with the link still attached, where a retry can start it again.
                is LinkStart.Refused -> put(
                    LinkJob(
                        "local-${local.incrementAndGet()}",
                        channel,
                        folder,
                        isPublic,
                        url.trim(),
                        null,
                        null,
                        LinkStage.FAILED,
                        0,
                        null,
                        null,
                        result.code,
                    ),
                )
            }
        }
    }

    fun retry(job: LinkJob) {
        // A local job never reached the remote: start it again instead.
        if (job.local) {
            // The local failure comes off first so the new attempt doesn't sit beside it; it never
            // had a remote id to retry.
            drop(job)
            start(job.url, job.channel, job.folder, job.isPublic)
            return
        }
        scope.launch {
            val done = remote.retry(job.id)
            if (done != null) put(done) else refresh(job.channel)
        }
    }

    fun remove(job: LinkJob) {
        drop(job)
        // A local job was never on the remote, so there is nothing to remove there or hide from
        // reads.
        if (job.local) return
        synchronized(removed) { removed.add(job.id) }
        // It comes off the list before the reply lands; a failed removal reads the channel again.
        scope.launch { if (!remote.remove(job.id)) refresh(job.channel) }
    }

    /** Takes the job off its channel's list. */
    private fun drop(job: LinkJob) {
        while (true) {
            val current = state.value
            val jobs = current[job.channel].orEmpty()
            if (state.compareAndSet(current, current + (job.channel to jobs.filterNot { it.id == job.id }))) return
        }
    }

    /** Puts the job first on its channel's list, replacing any job with the same id. */
    private fun put(job: LinkJob) {
        while (true) {
            val current = state.value
            val jobs = current[job.channel].orEmpty()
            if (state.compareAndSet(current, current + (job.channel to listOf(job) + jobs.filterNot { it.id == job.id }))) return
        }
    }

    /**
     * The channel's jobs with this visibility in this folder. With no folder, the jobs whose folder
     * is unset or not among [known].
     */
    fun at(channel: String, folder: String?, isPublic: Boolean, known: Set<String>): List<LinkJob> =
        state.value[channel].orEmpty().filter { job ->
            job.isPublic == isPublic && when {
                // For example, with known = {"a"}, a null folder shows jobs in no folder and in
                // "b", but not in "a".
                folder == null -> job.folder == null || job.folder !in known
                else -> job.folder == folder
            }
        }
}
