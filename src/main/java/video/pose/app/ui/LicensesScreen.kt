/*
 * Shows a scrolling list of open-source libraries, one card per entry with its license name, after
 * a header and caption. LIBRARIES drives the card loop in LicensesScreen, and the RNNoise card
 * also shows a full license text that rawText loads from a raw resource only when that card is
 * composed.
 */
package video.pose.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.io.readText
import kotlin.io.use
import video.pose.app.R
import video.pose.app.ui.theme.Pose

/**
 * Pairs of display name and license name, in card order; the loop destructures each pair, and the
 * RNNoise text is matched by this name's prefix.
 */
private val LIBRARIES = listOf(
    "AndroidX (Core, Activity, Lifecycle, Navigation, DataStore, Room, CameraX)" to
        "Apache License 2.0",
    "Jetpack Compose & Material 3" to "Apache License 2.0",
    "AndroidX Media3 (ExoPlayer, Transformer)" to "Apache License 2.0",
    "Kotlin & kotlinx (Coroutines, Serialization)" to "Apache License 2.0",
    "ZXing Core" to "Apache License 2.0",
    "ZXing Android Embedded (journeyapps)" to "Apache License 2.0",
    "Sentry Android SDK" to "MIT License",
    "RNNoise 0.2 (© 2003–2024 Jordan Placeholder, Xiph.Org Foundation, Mozilla, " +
        "Amazon, Casey Example)" to "BSD 3-Clause License",
    "Login background footage (Pexels)" to "Pexels License",
    "IP Geolocation by DB-IP (https://db-ip.com)" to "Creative Commons Attribution 4.0",
)

@Composable
private fun rawText(id: Int): String {
    // Resources are read here, outside remember, because the remember lambda is not composable and
    // cannot read LocalContext.
    val resources = LocalContext.current.resources
    // Read once per resource id and kept across recompositions; empty on failure.
    return remember(id) {
        runCatching {
            // use closes the stream even when reading throws, and runCatching then turns that
            // failure into the empty default.
            resources.openRawResource(id).use { it.bufferedReader().readText() }
        }.getOrDefault("")
    }
}

/**
 * Open-source licenses used by the app. The RNNoise license text ships in res/raw.
 */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
    // verticalScroll comes before padding, so the horizontal gutter sits inside the scrolling
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Pose.gutter),
        verticalArrangement = Arrangement.spacedBy(Pose.cardGap),
    ) {
        ScreenHeader(t("Licenses", "\u5f00\u6e90\u8bb8\u53ef"), onBack = onBack)
        Caption(
            t(
                "pose.video is built on these open-source projects.",
                "pose.video \u57fa\u4e8e\u4ee5\u4e0b\u5f00\u6e90\u9879\u76ee\u6784\u5efa\u3002",
            )
        )
        for ((name, license) in LIBRARIES) {
            PoseCard {
                Text(name, color = Pose.textPrimary, style = MaterialTheme.typography.titleMedium)
                Caption(license)
                // Prefix match, so renaming the RNNoise entry in LIBRARIES stops the full text
                // from appearing.
                if (name.startsWith("RNNoise")) {
                    // Show the full RNNoise license text as well.
                    Caption(rawText(R.raw.rnnoise_license))
                }
            }
        }
        // Extends the scroll range by 180 dp past the last card.
        Spacer(Modifier.height(180.dp))
    }
}
