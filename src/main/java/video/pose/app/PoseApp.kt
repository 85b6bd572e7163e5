package video.pose.app

import android.app.Application
import android.content.Context
import java.io.BufferedReader
import kotlinx.coroutines.launch
import video.pose.app.album.imports.ImportOverall
import video.pose.app.calls.CallsProcess
import video.pose.app.log.SentryReporter
import video.pose.app.ui.AppLanguage
import video.pose.app.ui.PlatformLanguage
import video.pose.app.ui.Strings
import video.pose.app.ui.media.MediaTiming

public open class PoseApp : Application() {
    public lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        MediaTiming.step("appOnCreateStart")
        // Sentry is initialized in every process, before anything heavy is built.
        SentryReporter.initialize(this)
        // Strings are read from the bundled i18n assets; a missing or unreadable file yields null.
        Strings.reader = { runCatching { assets.open("i18n/$it").bufferedReader().use(BufferedReader::readText) }.getOrNull() }
        // Cache the platform locale tag before anything composes.
        AppLanguage.systemTag = PlatformLanguage.systemTag(this)
        // In the calls process graph stays uninitialized, so appGraph there would throw.
        if (!CallsProcess.isCallsProcess(this)) {
            graph = createGraph()
            MediaTiming.step("graphCreated")
            // Shared import progress tracker, backed by a preferences store.
            ImportOverall.shared = ImportOverall.Tracker(store = ImportOverall.PrefsStore(this))
            // Load the persisted language before any UI composes.
            PlatformLanguage.refresh(this, graph.appSettings)
            // Let headless work run on the app scope.
            graph.appScope.launch { graph.headlessOpportunity() }
        } else {
            CallsProcess.onCreate(this)
            // Returns early, so the calls process never records appOnCreateEnd.
            return
        }
        MediaTiming.step("appOnCreateEnd")
    }

    /**
     * Subclasses can override this to supply a different graph.
     */
    protected open fun createGraph(): AppGraph = AppGraph(this)
}

/**
 * Throws if the application is not a PoseApp or if graph is read before onCreate assigns it.
 */
public val Context.appGraph: AppGraph
    get() = (applicationContext as PoseApp).graph

@JvmName("graphOf") // the property above already compiles to getAppGraph(Context)
fun getAppGraph(context: Context): AppGraph = context.appGraph
