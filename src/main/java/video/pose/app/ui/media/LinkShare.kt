/*
 * Shows a dialog that lets the user edit a pending shared link, choose a destination library and
 * folder, and start an import. LinkShareViews renders nothing unless a request is pending;
 * otherwise it builds the channel and public library views from the graph and hands them to
 * LinkShareHost. LinkShareHost remembers one destination per channel in shared preferences through
 * lastDestination and saveDestination. On Import it starts graph.linkImports, consumes the request
 * and calls open. The request stays pending until it is consumed by dismissal, back, import or a
 * null channel.
 */
package video.pose.app.ui.media

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.flowOf
import video.pose.app.AppGraph
import video.pose.app.album.RecordDestination
import video.pose.app.album.library.LibraryView
import video.pose.app.ui.PrimaryButton
import video.pose.app.ui.home.RecordDestinationPicker
import video.pose.app.ui.library.LibrarySheet
import video.pose.app.ui.t

/**
 * Decodes the stored value by dropping its two-character prefix: "r:abc" gives folder "abc"
 * outside the public library, and "d:" gives a null folder with demo true. Any value not starting
 * with "d:" counts as non-demo, and a missing key yields the default RecordDestination().
 */
private fun lastDestination(context: Context, channel: String): RecordDestination =
    context.getSharedPreferences("pose-link-share", Context.MODE_PRIVATE).getString(channel, null)
        ?.let { RecordDestination(it.drop(2).takeIf(String::isNotEmpty), demo = it.startsWith("d:")) }
        ?: RecordDestination()

/**
 * Writes the prefix and then the folder id, or nothing when the id is null, so lastDestination's
 * drop(2) and isNotEmpty check recover the same destination. Entries are keyed by channel, and
 * apply writes asynchronously.
 */
private fun saveDestination(context: Context, channel: String, dest: RecordDestination) {
    context.getSharedPreferences("pose-link-share", Context.MODE_PRIVATE)
        .edit()
        .putString(channel, (if (dest.demo) "d:" else "r:") + dest.folderId.orEmpty())
        .apply()
}

/**
 * Shows the "Import from link" dialog for a pending [LinkShareRequests] URL and
 * starts the import into the chosen destination. A null [channel] drops the
 * pending request instead of showing the dialog.
 */
@Composable
fun LinkShareHost(
    graph: AppGraph,
    channel: String?,
    review: LibraryView?,
    demos: LibraryView,
    waits: Boolean,
    blocked: () -> Boolean,
    open: (Boolean) -> Unit,
) {
    val pending by LinkShareRequests.pending.collectAsStateWithLifecycle()
    val url = pending ?: return
    // While waits or blocked() is true, nothing is shown, but the request stays pending for a
    // later recomposition; blocked is called again on every composition.
    if (waits || blocked()) return

    if (channel == null) {
        // No channel to import into: discard the request.
        LaunchedEffect(url) { LinkShareRequests.consume() }
        return
    }
    val context = LocalContext.current
    val publicHint = rememberPublicHint()

    // Keyed on url, so a newly shared link resets the edited text and closes the picker.
    var inputUrl by remember(url) { mutableStateOf(url) }
    // Also keyed on channel, so switching channels reloads that channel's saved destination.
    var dest by remember(url, channel) { mutableStateOf(lastDestination(context, channel)) }
    var pickingDest by remember(url) { mutableStateOf(false) }
    // Without a review view, this falls back to a fresh LibraryView of the channel. Saved folder
    // names may then not resolve, and the label reads just "Media".
    val library = review ?: LibraryView(channel)
    val viewing = if (dest.demo) demos else library
    // An unknown folder id yields no name, so the label becomes for example "Public" instead of
    // "Public / Trips".
    val folderName = dest.folderId?.let { viewing.folders[it]?.name }
    val save =
        (if (dest.demo) t("Public", "公众媒体") else t("Media", "媒体")) + if (folderName != null) " / $folderName" else ""
    // Import stays disabled until LinkImportWire.looksLikeUrl accepts the current text, untrimmed.
    val ready = LinkImportWire.looksLikeUrl(inputUrl)

    Dialog(
        onDismissRequest = { LinkShareRequests.consume() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        LibrarySheet(t("Import from link", "从链接导入"), onBack = { LinkShareRequests.consume() }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    inputUrl, { inputUrl = it }, Modifier.fillMaxWidth(), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
                TextButton(
                    { pickingDest = true },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            t("Save to", "保存到") + "  ",
                            style = MaterialTheme.typography.labelLarge, maxLines = 1,
                        )
                        Text(
                            save,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.weight(1f, fill = false), maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            " ›",
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1
                        )
                    }
                }
                PrimaryButton(
                    t("Import", "导入"),
                    {
                        // Runs directly for the channel library, but for public destinations only
                        // after publicHint confirms an UPLOAD. Consuming the request before open
                        // removes this dialog on the next composition.
                        fun go() {
                            // A saved folder that no longer exists in the chosen library falls back to none.
                            val folderId = dest.folderId?.takeIf(viewing.folders::containsKey)
                            // Saves dest as chosen, including a folder id that was just dropped
                            // above, so the stale id is remembered again.
                            saveDestination(context, channel, dest)
                            graph.linkImports.start(inputUrl.trim(), channel, folderId, dest.demo)
                            LinkShareRequests.consume()
                            open(dest.demo)
                        }
                        if (dest.demo) publicHint.ask(PublicHintKind.UPLOAD, ::go) else go()
                    },
                    Modifier.fillMaxWidth(), enabled = ready,
                )
            }
        }

        // The picker is a second dialog nested in the first. Choosing a destination replaces dest
        // and closes it, and any cancel closes it without change.
        if (pickingDest) {
            Dialog(
                onDismissRequest = { pickingDest = false },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                ),
            ) {
                RecordDestinationPicker(library, demos, dest, { dest = it; pickingDest = false }, null, { pickingDest = false })
            }
        }

        // Placed inside the outer dialog so the public-upload confirmation can appear over the
        // sheet.
        PublicHintDialog(publicHint)
    }
}

/**
 * [LinkShareHost] over the library's views of [channel] and of the public library as [deviceId]'s account sees
 * them, read only while a shared link is pending.
 */
@Composable
fun LinkShareViews(graph: AppGraph, deviceId: String?, channel: String?, waits: Boolean, blocked: () -> Boolean, open: (Boolean) -> Unit) {
    // Returns before touching the graph, so no library is opened and no views are collected while
    // no link is pending.
    if (LinkShareRequests.pending.collectAsStateWithLifecycle().value == null) return
    val library = remember(graph.existingMount()) { graph.library(false) }
    // A null deviceId is passed on as an empty string.
    val account = remember(deviceId) { graph.libraryAccountFlow(deviceId.orEmpty()) }
    // With no channel or no library, review is null and LinkShareHost uses its own empty view.
    val review by remember(library, channel, account) { channel?.let { library?.view(it, account) } ?: flowOf(null) }
        .collectAsStateWithLifecycle(null)
    // Until the public view arrives, a placeholder with loaded = false stands in.
    val demos by remember(library, account) { library?.view("demos", account) ?: flowOf(LibraryView("demos", loaded = false)) }
        .collectAsStateWithLifecycle(LibraryView("demos", loaded = false))
    LinkShareHost(graph, channel, review, demos, waits, blocked, open)
}
