package video.pose.app.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import video.pose.app.ui.AppTheme

/** Wires the support transport, the capability store and the controller
 *  together. */
class SupportGraph(
    baseUrl: String,
    credential: () -> String?,
    capabilities: CapabilityStore,
    clientActions: ClientActions,
    principal: () -> ActionPrincipal,
    uiLanguage: () -> String,
    client: () -> SupportClient,
    logs: suspend () -> String?,
    http: HttpSupportChat = HttpSupportChat(baseUrl = baseUrl, credential = { credential().orEmpty() }),
    recorder: DictationRecorder? = null,
    micPermitted: () -> Boolean = { false },
) {
    // Constructor parameters are re-exposed as properties so callers reach the same instances the
    // controller uses.
    val capabilities = capabilities
    val clientActions = clientActions
    val http = http

    // SupervisorJob keeps one failed child from cancelling the others; Main.immediate skips
    // redispatch when already on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // The dictation session is built before the controller it feeds, so its
    // callback reaches the controller through a reference that is filled in
    // once the controller exists; text arriving before that is dropped.
    val controller: SupportController = run {
        var built: SupportController? = null
        // Null when no recorder is given, so the controller then runs without dictation.
        val dictation = recorder?.let {
            DictationController(it, this.http, scope, micPermitted, { text: String ->
                built?.appendDraft(text)
            })
        }
        // The same http object serves as both remote and actionRemote.
        val controller = SupportController(
            remote = this.http,
            actions = this.http,
            scope = scope,
            capabilities = this.capabilities,
            principal = principal,
            clientActions = this.clientActions,
            uiLanguage = uiLanguage,
            client = client,
            logs = logs,
            dictation = dictation,
        )
        built = controller
        controller
    }
}

/** Maps a theme word to a theme: "system" is AUTO, any other word must
 *  match the key of a theme other than AUTO, else null. */
internal fun assistantTheme(word: String): AppTheme? = when (word) {
    "system" -> AppTheme.AUTO
    else -> AppTheme.entries.firstOrNull { it.key == word && it != AppTheme.AUTO }
}
