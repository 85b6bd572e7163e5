package video.pose.app.album.imports

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.withLock
import video.pose.app.service.ImportServiceHost
import video.pose.app.ui.t

class ImportEngine : ImportPipeline, ImportServiceHost {
  internal val owner: String
  internal val wallMs: () -> Long
  private val changed: () -> Unit
  private val jobs: StateFlow<List<ImportStatus>>
  private val waitingLogged: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
  private val progressWritten = ConcurrentHashMap<String, Int>()

  // Sweep over the due jobs, bounded to MAX_SWEEP_PASS passes: each pass collects the due rows and
  // steps each one under its own lane. Returns whether any job was left waiting.
  private suspend fun publishDue(): Boolean {
    var idled = false; var pass = 0
    // After MAX_SWEEP_PASS passes the loop ends and returns the idle flag, even if jobs were still
    // moving.
    while (pass++ < MAX_SWEEP_PASS) {
      // Only active jobs whose stage lies between REGISTERING (inclusive) and DONE (exclusive).
      val due = dao.unfinished(owner)
        .filter { it.status == ImportJobStatus.ACTIVE.key }
        .filter { ImportStage.ofKey(it.stage)?.let { s -> s >= ImportStage.REGISTERING && s < ImportStage.DONE } == true }
      var moved = false
      for (d in due) {
        // Each job is stepped while holding its lane lock.
        when (lane(d.id).withLock { runOneStage(d.id) }) {
          // A failure also changes the set of due rows, so it earns another pass, just like an
          // advance.
          StepResult.Advanced, StepResult.Failed -> moved = true
          StepResult.Waiting -> idled = true
          is StepResult.Later -> idled = true   // still counts as pending work
          StepResult.NoWork -> Unit
        }
      }
      if (!moved) return idled    // nothing moved this pass; stop without another round
    }
    return idled
  }

  // One attempted move to [next]. [attempt] is carried straight into the guarded write, so a write
  // that matches no row reports Waiting and leaves the stage unchanged.
  private suspend fun advance(job: ImportJobRow, attempt: Int, next: ImportStage): StepResult {
    val moved = dao.advance(owner, job.id, attempt, job.stage, next.key, ImportJobStatus.ACTIVE.key, 0, wallMs())
    // Only exactly one updated row means the guarded write landed; zero means the attempt or stage
    // no longer matched.
    if (moved == 1) {
      clearWaiting(job.id)
      // Progress entries for this job are dropped once its stage changes, so the next stage
      // records progress from scratch.
      progressWritten.keys.removeAll { it.startsWith(job.id + "/") }
      log("${job.id} ${job.stage} took ${wallMs() - job.changedAtMs}ms -> ${next.key}")
    }
    if (moved == 1) changed()
    return if (moved == 1) StepResult.Advanced else StepResult.Waiting
  }

  // Terminal failure, written through the fenced edit; a write that does not land reports Waiting.
  private suspend fun fail(job: ImportJobRow, reason: String): StepResult {
    val ok = fenced(job, job.attempt) {
      it.copy(status = ImportJobStatus.FAILED.key, lastError = reason, changedAtMs = wallMs())
    }
    if (ok) {
      clearWaiting(job.id)
      log("${job.id} failed: $reason")
    }
    return if (ok) StepResult.Failed else StepResult.Waiting
  }

  // One line to the diagnostics log.
  internal fun log(message: String) {
    Log.i("PoseImport", message)
  }

  // Park-reason transition log: first occurrence logs, repeats are silent, clearWaiting removes the
  // job's entries so the next occurrence logs again. Observation-set bookkeeping, not job state;
  // bookkeeping failures never touch the job.
  private fun logWaiting(id: String, reason: String) {
    runCatching {
      if (waitingLogged.add("$id/$reason")) log("$id waiting: $reason")
    }
  }

  private fun clearWaiting(id: String) {
    runCatching {
      // The trailing slash keeps one id from clearing entries of another id that merely starts
      // with it.
      waitingLogged.removeIf { it.startsWith("$id/") }
    }
  }

  companion object {
    // Message telling the user to restart the app so the import continues.
    val RESTART_WORDS get() = t(
      "Restart the app to continue importing", "需要重启应用以继续导入")

    // Exponential backoff starting at 5 s, doubling per try, capped at 5 minutes.
    internal fun backoffMs(attempt: Int): Long {
      // Attempts of 1 or below use no shift, and the exponent stops at 10, so the shift stays well
      // clear of overflowing a Long.
      val exp = (attempt - 1).coerceAtLeast(0).coerceAtMost(10)
      // Attempt 1 gives 5 s, 2 gives 10 s and 6 gives 160 s; from attempt 7 on, 320 s is cut to
      // the 300 s cap.
      return (5_000L shl exp).coerceAtMost(5 * 60_000L)
    }

    internal const val MAX_SWEEP_PASS = 64
  }
}
