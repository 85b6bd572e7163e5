package video.pose.app.ui.people

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import video.pose.app.ui.t
import video.pose.app.ui.theme.Pose

/** The offline rows under a header with their count, folded until the header is tapped. */
@Composable
fun <T> OfflineSection(key: String, rows: List<T>, row: @Composable (T) -> Unit) {
    // Held before the early return, so a moment with no offline rows doesn't fold the section again.
    var open by rememberSaveable(key) { mutableStateOf(false) }
    if (rows.isEmpty()) return
    Text(
        t("Offline ({n})", "离线 ({n})", "n" to rows.size),
        Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 8.dp),
        color = Pose.textSecondary,
        style = MaterialTheme.typography.labelLarge,
    )
    if (open) rows.forEach { row(it) }
}
