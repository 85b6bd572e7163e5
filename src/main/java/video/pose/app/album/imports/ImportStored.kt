/*
 * Converts probes and plans to and from JSON text, passing through their stored serializable
 * forms.
 */
package video.pose.app.album.imports

import kotlinx.serialization.json.Json

/*
** Texto ilegível ou ausente decodifica para null.
*/
object ImportStored {
    /**
     * Defaults and nulls are written explicitly, so the encoded text lists every field.
     */
    private val json = Json { encodeDefaults = true; explicitNulls = true }

    fun probe(text: String?): ImportProbe? = text?.let {
        // runCatching turns any decoding exception into null.
        runCatching { json.decodeFromString(ImportProbeStored.serializer(), it) }.getOrNull()?.probe()
    }

    fun plan(text: String?): ImportPlan? = text?.let {
        runCatching { json.decodeFromString(ImportPlanStored.serializer(), it) }.getOrNull()?.plan()
    }

    fun encode(probe: ImportProbe): String =
        json.encodeToString(ImportProbeStored.serializer(), ImportProbeStored.of(probe))

    fun encode(plan: ImportPlan): String =
        json.encodeToString(ImportPlanStored.serializer(), ImportPlanStored.of(plan))
}
