package video.pose.core.crypto

import kotlinx.serialization.json.JsonElement
import video.pose.core.command.CommandCanonical

/** Canonical JSON for signing and MACs: the rules of [CommandCanonical], as text or UTF-8 bytes. */
object CanonicalJson {
    fun encode(element: JsonElement): String = CommandCanonical.of(element)
    fun encodeBytes(element: JsonElement): ByteArray = encode(element).encodeToByteArray()
}
