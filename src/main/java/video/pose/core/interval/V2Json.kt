package video.pose.core.interval

import kotlinx.serialization.json.Json

/**
 * Shared serialization configuration for V2 wire structures.
 * Defaults and nulls are always emitted.
 */
object V2Json {
    /**
     * Null fields are written as explicit nulls rather than omitted.
     */
    val strict: Json = Json {
        encodeDefaults = true
        explicitNulls = true
    }
}
