package video.pose.app.calls

import android.app.Application
import android.os.Build
import java.io.File

/** Decides whether the current process is the `:calls` process and installs its engine factory. */
object CallsProcess {

    const val SUFFIX = ":calls"

    fun isCallsProcess(app: Application): Boolean = processName(app).endsWith(SUFFIX)

    /** Install the current-process engine factory (Agora). */
    fun onCreate(app: Application) {
        CallService.engineFactory = { AgoraCallEngine(it) }
    }

    /**
     * Before API 28 the name comes from /proc/self/cmdline with trailing NULs trimmed; on failure
     * the package name is used, which cannot contain ':', so isCallsProcess answers false.
     */
    @Suppress("DEPRECATION")
    private fun processName(app: Application): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
        else runCatching { File("/proc/self/cmdline").readText().trimEnd('\u0000') }
            .getOrDefault(app.packageName)
}
