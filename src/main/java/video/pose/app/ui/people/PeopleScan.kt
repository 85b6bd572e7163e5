/*
 * Turns scanned QR text into a channel join request, and builds the join-v2 QR payload that this
 * scanner reads back. joinQrPayload writes a JSON object with version, channel, token and name,
 * encodes it as base64url and adds a fixed prefix. routeScan works in the other direction: it
 * tries ChannelLinks first, then requires the prefix and decodes, parses and validates every
 * field, returning Unrecognized on any failure. PeopleScanner passes each scanned string through
 * routeScan and joinInput, then either calls onJoin or shows a notice.
 */
package video.pose.app.ui.people

import android.Manifest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import video.pose.app.AppGraph
import video.pose.app.chat.ChannelLinks
import video.pose.app.chat.JoinInput
import video.pose.app.ui.Caption
import video.pose.app.ui.isGranted
import video.pose.app.ui.t
import video.pose.app.ui.scan.QrScannerScreen
import video.pose.app.ui.theme.Pose
import video.pose.core.util.fromBase64Url
import video.pose.core.util.toBase64Url

/**
 * joinQrPayload truncates names to this limit and routeScan rejects names over it, so any payload
 * built here passes its own check.
 */
const val JOIN_NAME_MAX_CODE_POINTS = 40

private const val JOIN_V2_PREFIX = "posevideo://join-v2?d="
private const val JOIN_VERSION = 2L
/**
 * Matches acc_ or grp_ followed by exactly 32 lowercase hex digits, with no other characters.
 */
private val CHANNEL_ID = Regex("^(acc|grp)_[0-9a-f]{32}$")
/**
 * Matches exactly 22 characters from the base64url alphabet, with no padding.
 */
private val JOIN_TOKEN = Regex("^[A-Za-z0-9_-]{22}$")

/** Converts a route result to hoisted-flow input. */
fun ScanRoute.joinInput(): JoinInput? = when (this) {
    is ScanRoute.JoinV2 -> JoinInput.Token(channel, token, name)
    is ScanRoute.Link -> JoinInput.Link(token)
    ScanRoute.Unrecognized -> null
}

/** Builds a v2 payload; [name] is truncated to a 40-Unicode-code-point JSON string. */
fun joinQrPayload(channel: String, token: String, name: String): String {
    // routeScan accepts only this exact key set, so adding or renaming a key here requires the
    // same change there.
    val json = buildJsonObject {
        put("v", JOIN_VERSION)
        put("channel", channel)
        put("token", token)
        put("name", name.takeCodePoints(JOIN_NAME_MAX_CODE_POINTS))
    }.toString().toByteArray(Charsets.UTF_8)
    // The JSON text is encoded as UTF-8 before base64url, which keeps non-ASCII names intact.
    return JOIN_V2_PREFIX + json.toBase64Url()
}

/** Returns at most [count] Unicode code points of this string. */
fun String.takeCodePoints(count: Int): String =
    if (codePointCount(0, length) <= count) this else substring(0, offsetByCodePoints(0, count))

/**
 * Routes a scan payload. A channel link recognized by [ChannelLinks] becomes `Link`; a payload with the
 * join-v2 prefix becomes `JoinV2` only if it decodes and validates completely, and `Unrecognized` otherwise.
 */
fun routeScan(raw: String): ScanRoute {
    // Trimming first stops leading or trailing whitespace from the scanner from defeating the link
    // and prefix matches.
    val trimmed = raw.trim()
    // A recognized channel link takes precedence, so the join-v2 checks below never run for it.
    ChannelLinks.tokenOf(trimmed)?.let { return ScanRoute.Link(it) }
    if (!trimmed.startsWith(JOIN_V2_PREFIX)) return ScanRoute.Unrecognized
    // Invalid base64url makes the decode throw, and runCatching turns that into Unrecognized.
    val jsonBytes = runCatching {
        fromBase64Url(trimmed.removePrefix(JOIN_V2_PREFIX))
    }.getOrNull() ?: return ScanRoute.Unrecognized
    val json = jsonBytes.toString(Charsets.UTF_8)
    // Decoding bytes as UTF-8 replaces malformed sequences with U+FFFD, so this rejects invalid
    // UTF-8. It also rejects a name that really contains U+FFFD.
    if (json.contains('\uFFFD')) return ScanRoute.Unrecognized
    val root = runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject
        ?: return ScanRoute.Unrecognized
    // Both a missing key and any extra key cause rejection.
    if (root.keys != setOf("v", "channel", "token", "name")) return ScanRoute.Unrecognized
    // The version must be a JSON number that fits a Long. A quoted "2" yields null here and then
    // fails the check below.
    val version = (root["v"] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
    val channel = (root["channel"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: return ScanRoute.Unrecognized
    val token = (root["token"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: return ScanRoute.Unrecognized
    val name = (root["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        ?: return ScanRoute.Unrecognized
    if (version != JOIN_VERSION) return ScanRoute.Unrecognized
    if (!CHANNEL_ID.matches(channel)) return ScanRoute.Unrecognized
    if (!JOIN_TOKEN.matches(token)) return ScanRoute.Unrecognized
    // The limit counts code points, so an emoji made of two UTF-16 chars counts as one.
    if (name.codePointCount(0, name.length) > JOIN_NAME_MAX_CODE_POINTS) return ScanRoute.Unrecognized
    return ScanRoute.JoinV2(channel, token, name)
}

@Composable
fun PeopleScanner(
    graph: AppGraph,
    requestPermission: () -> Unit,
    onJoin: (JoinInput) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    var notice by remember { mutableStateOf<String?>(null) }
    Box(Modifier.fillMaxSize()) {
        // The camera flag reflects state at composition, while the remembered lambda re-checks the
        // controller each time a scan is about to start.
        QrScannerScreen(
            t("Scan QR Code", "\u626b\u63cf\u4e8c\u7ef4\u7801"),
            t("Point at the channel QR code", "\u5bf9\u51c6\u9891\u9053\u4e8c\u7ef4\u7801"),
            context.isGranted(Manifest.permission.CAMERA),
            graph.existingCaptureController()?.cameraInUse == true,
            // Scanning may start only while no capture controller holds the camera.
            remember(graph) { { graph.existingCaptureController()?.cameraInUse != true } },
            remember(onJoin) {
                { raw: String ->
                    val input = routeScan(raw).joinInput()
                    // A null here means routeScan returned Unrecognized. The notice stays set
                    // after a later successful scan.
                    if (input == null) {
                        notice = t("Not a channel QR code", "\u4e0d\u662f\u9891\u9053\u4e8c\u7ef4\u7801")
                    } else {
                        onJoin(input)
                    }
                }
            },
            onClose,
            requestPermission,
        )
        // The notice is drawn over the scanner, centered 96dp above the bottom edge.
        notice?.let { message ->
            Box(
                Modifier.fillMaxSize().padding(bottom = 96.dp),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Caption(message, color = Pose.recordDot)
            }
        }
    }
}
