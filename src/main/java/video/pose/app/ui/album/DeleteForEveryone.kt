/*
 * Asks the user to confirm deleting a post for everyone, using the localized labels above for the
 * action and default explanation. The caller supplies the body text and both callbacks, so the
 * dialog holds no state of its own.
 */
package video.pose.app.ui.album

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t

/** Localized label of the delete-for-everyone action. */
val DELETE_FOR_EVERYONE: String
    get() = t("Delete for everyone", "\u4e3a\u6240\u6709\u4eba\u5220\u9664")

/** Localized default explanation shown in the delete-for-everyone dialog. */
val DELETE_FOR_EVERYONE_DETAIL: String
    get() = t(
        "Moves it to the recycle bin for 30 days, for everyone in the channel, and removes downloaded copies.",
        "\u79fb\u5165\u56de\u6536\u7ad9 30 \u5929\uff08\u9891\u9053\u6240\u6709\u6210\u5458\u540c\u6b65\uff09\uff0c\u5e76\u79fb\u9664\u5df2\u4e0b\u8f7d\u7684\u526f\u672c\u3002",
    )

/**
 * The dialog stays on screen for as long as the caller composes it, and neither button hides it,
 * so onConfirm must also remove it.
 */
@Composable
fun DeleteForEveryoneDialog(
    detail: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside, pressing back and the Keep button all go to onDismiss, so dismissal has one
    // path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.heightIn(min = 48.dp)) {
                // Both buttons keep a 48dp minimum height as a touch target.
                Text(DELETE_FOR_EVERYONE)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) { Text("Keep") }
        },
        title = { Text("Delete this post?") },
        text = { Text(detail) },
    )
}
