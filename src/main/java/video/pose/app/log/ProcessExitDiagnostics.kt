/*
 * Reads this app's recorded process exits from ActivityManager and turns each one into a
 * ProcessExitDetail with readable reason and age labels. recentProcessExits fetches the history
 * and keeps only entries whose process name equals the package name. It sorts them newest first,
 * then fills each detail through exitReasonName, exitAgeBucket and nativeSignalSummary.
 * previousProcessExit reuses that list and takes only its first, newest entry. An older platform,
 * a missing service or any thrown error gives an empty list instead of an exception.
 */
package video.pose.app.log

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/**
 * Matches "signal", a number, an upper-case name in parentheses, then ", code" and up to 100 more
 * characters, stopping at a line break.
 */
private val nativeSignalPattern = Regex("""signal [0-9]+ \([A-Z0-9]+\), code [^\r\n]{1,100}""")

/**
 * Reason codes not listed here fall back to "other", the same label as REASON_OTHER.
 */
fun exitReasonName(reason: Int): String = when (reason) {
    ApplicationExitInfo.REASON_ANR -> "anr"
    ApplicationExitInfo.REASON_CRASH -> "java-crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "native-crash"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency-died"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive-resource"
    ApplicationExitInfo.REASON_EXIT_SELF -> "exit-self"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization-failure"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory"
    ApplicationExitInfo.REASON_OTHER -> "other"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission-change"
    ApplicationExitInfo.REASON_SIGNALED -> "signaled"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "user-requested"
    ApplicationExitInfo.REASON_USER_STOPPED -> "user-stopped"
    else -> "other"
}

/**
 * Each bound is an exclusive upper limit; for example, 90,000 ms fails the 60,000 check and passes
 * the 300,000 check, giving "1-5m". A negative value means the exit timestamp lies after now.
 */
fun exitAgeBucket(elapsedMs: Long): String = when {
    elapsedMs < 0 -> "clock-changed"
    elapsedMs < 60_000L -> "under-1m"
    elapsedMs < 300_000L -> "1-5m"
    elapsedMs < 3_600_000L -> "5-60m"
    elapsedMs < 86_400_000L -> "1-24h"
    else -> "over-24h"
}

/**
 * Returns null when no exits are recorded, which includes platforms before R.
 */
internal fun previousProcessExit(context: Context, now: Long = System.currentTimeMillis()): PreviousProcessExit? =
    recentProcessExits(context, now).firstOrNull()?.let {
        PreviousProcessExit(it.reason, it.age, it.foreground)
    }

/**
 * Only native crashes are inspected. A single read of up to 16,384 bytes is decoded and searched,
 * so a signal line outside that first chunk is not found. A missing trace, an empty read or any
 * thrown error all give null.
 */
private fun ApplicationExitInfo.nativeSignalSummary(): String? {
    if (reason != ApplicationExitInfo.REASON_CRASH_NATIVE) return null
    return runCatching {
        traceInputStream?.use { input ->
            val bytes = ByteArray(16_384)
            val size = input.read(bytes)
            if (size > 0) {
                val prefix = bytes.decodeToString(0, size)
                nativeSignalPattern.find(prefix)?.value
            } else {
                null
            }
        }
    }.getOrNull()
}

fun recentProcessExits(context: Context, now: Long = System.currentTimeMillis()): List<ProcessExitDetail> {
    // getHistoricalProcessExitReasons is only available from Android R.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return emptyList()
    return runCatching {
        // A pid of 0 and a max of 0 request every stored record for the package.
        activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 0)
            .filter { it.processName == context.packageName }
            .sortedByDescending { it.timestamp }
            .map { exit ->
                ProcessExitDetail(
                    reason = exitReasonName(exit.reason),
                    timestampMs = exit.timestamp,
                    age = exitAgeBucket(now - exit.timestamp),
                    foreground = exit.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE,
                    status = exit.status,
                    pssKb = exit.pss,
                    rssKb = exit.rss,
                    description = exit.description?.let { diagnosticValue(it, limit = 500) },
                    nativeSignal = exit.nativeSignalSummary(),
                )
            }
    }.getOrDefault(emptyList())
}
