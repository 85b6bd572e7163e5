package video.pose.core.interval

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Launches two jobs per intent and, when [localDone] is given, one more job over the first job of each intent. */
internal fun CoroutineScope.launchIntentJobs(
    intents: List<RiderDeliveryIntent>,
    localDone: CompletableDeferred<Unit>?,
    dispatcher: RiderIntervalDispatcher,
) {
    // Only primary jobs are collected; secondary jobs are never passed to reportLocalDone.
    val locals = ArrayList<Job>(intents.size)
    for (intent in intents) {
        locals += launch { GuardedLocalDelivery(dispatcher, intent).run() }
        launch { GuardedOutboxSubmission(dispatcher, intent).run() }
    }
    if (localDone != null) {
        // Launched after the loop, so locals already holds every primary job.
        launch { JoinLocalDeliveries(locals, localDone).run() }
    }
}
