package video.pose.app.account

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import video.pose.app.media.HttpReplayManifest

class HttpAccountClient {
    companion object {
        val LANE: HttpReplayManifest.Lane = RequestResponseLane.ACCOUNT
        val FILL_LANE: HttpReplayManifest.Lane = RequestResponseLane.FASTING_FILL_INPUTS
        val CAPABILITY: Map<String, String> = mapOf("API-Version" to HttpProjectSelectionClient.API_VERSION)

        // Strict readers for typed JSON fields; each throws IllegalArgumentException naming what was wrong.
        private fun objectOf(text: String): JsonObject =
            Json.parseToJsonElement(text).let { it as? JsonObject ?: throw IllegalArgumentException("not an object") }
        private fun fields(body: String, names: Set<String>): JsonObject =
            objectOf(body).also { if (it.keys != names) throw IllegalArgumentException("fields") }
        private fun JsonObject.objectField(name: String): JsonObject = this[name] as? JsonObject ?: throw IllegalArgumentException(name)
        private fun JsonObject.array(name: String): JsonArray = this[name] as? JsonArray ?: throw IllegalArgumentException(name)
        private fun JsonObject.text(name: String): String = this[name].let { it as? JsonPrimitive }?.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name)
        private fun JsonObject.textOrNull(name: String): String? = when (val value = this[name]) {
            // Only an explicit JSON null yields null; an absent key falls to the else branch and
            // throws, so the field must still be present.
            JsonNull -> null
            is JsonPrimitive -> value.takeIf { it.isString }?.content ?: throw IllegalArgumentException(name)
            else -> throw IllegalArgumentException(name)
        }
        private fun JsonElement.text(): String = (this as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException("string")
        /**
         * A quoted "true" is rejected; only a bare true or false passes.
         */
        private fun JsonObject.boolean(name: String): Boolean = this[name].let { it as? JsonPrimitive }?.takeIf { !it.isString }?.booleanOrNull ?: throw IllegalArgumentException(name)
        /**
         * Accepts only an unquoted integer above zero that fits in Int; 0, -3, 1.5, "4" and
         * 3000000000 all throw.
         */
        private fun JsonObject.number(name: String): Int = this[name].let { it as? JsonPrimitive }?.takeIf { !it.isString }?.intOrNull?.takeIf { it > 0 } ?: throw IllegalArgumentException(name)
        /**
         * Unlike number, zero and negative values are accepted here.
         */
        private fun JsonObject.long(name: String): Long = this[name].let { it as? JsonPrimitive }?.takeIf { !it.isString }?.longOrNull ?: throw IllegalArgumentException(name)
    }

    @Serializable
    private data class DeviceBody(val deviceId: String)

    @Serializable
    private data class GoogleChallengeBody(
        val idToken: String,
        val expectedPrincipal: PrincipalBody,
        val lang: String
    )
}
