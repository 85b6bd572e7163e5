package video.pose.app

import java.util.concurrent.CancellationException

import video.pose.app.backup.BackupEngine

// Best-effort backup recovery: a failing recover() is ignored so it never crashes
// the caller, while cancellation still propagates.
internal suspend fun recoverBackup(engine: BackupEngine) {
    try {
        engine.recover()
    } catch (cancelled: CancellationException) {
        // Rethrown first: CancellationException is an Exception, so the next catch would swallow
        // it.
        throw cancelled
    } catch (e: Exception) {
        // Recovery failures are deliberately ignored.
    }
}
