/*
 * Turns interval commands into a single JSON envelope string and parses such strings back into
 * commands. Encoding picks a protocol version from the command and builds a payload shape for each
 * command type, then serializes the envelope. Decoding reverses this and accepts four protocol
 * versions. It checks each payload's exact keys and value types, and that the envelope's ids and
 * camera context match the rebuilt command. Finally it re-encodes the command and requires
 * byte-for-byte equality with the input, so `decode` depends on `encode` staying deterministic.
 */
package video.pose.core.interval

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.core.control.CameraContext
import video.pose.core.media.ReceiverCapabilities

/**
 * Decodes the command wire WITHOUT trusting it. An envelope's typed fields must equal the
 * decoded command's, and re-encoding the command must reproduce the received bytes — which
 * rejects any non-canonical or non-deterministic encoding. Unknown versions and unknown
 * `commandType`s fail rather than partially apply.
 */
object IntervalCommandWire {

    /**
     * Same string that `envelopeOf` writes when no Stage E, target or short-countdown variant
     * applies.
     */
    const val PROTOCOL = "recording-intervals-v4"

    /**
     * The configured settings matter for the exact-match check in `decode`: a null `runId` is
     * written as an explicit `"runId":null` rather than left out. `cameraContext` overrides this
     * with its own `EncodeDefault` rule.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = true
    }

    /**
     * Each command type gets a fixed payload shape. Run-plan commands carry the canonical plan,
     * stop and settings commands a one-key object, and session commands an empty object or a
     * `receiver` key.
     */
    fun encode(command: IntervalCommand): String {
        val envelope = when (command) {
            is BeginInterval -> envelopeOf(
                command, CommandType.BEGIN_INTERVAL,
                json.encodeToJsonElement(RunPlan.serializer(), command.plan.canonical()),
            )
            is EndInterval -> envelopeOf(
                command, CommandType.END_INTERVAL,
                json.encodeToJsonElement(RunPlan.serializer(), command.plan.canonical()),
            )
            is StopCamera -> envelopeOf(
                command, CommandType.STOP_CAMERA,
                JsonObject(mapOf("cameraRevisionSeen" to JsonPrimitive(command.cameraRevisionSeen))),
            )
            is SetCameraSettings -> envelopeOf(
                command, CommandType.SET_CAMERA_SETTINGS,
                JsonObject(mapOf("audioEnabled" to JsonPrimitive(command.audioEnabled))),
            )
            is OpenSession -> envelopeOf(
                command, CommandType.OPEN_SESSION,
                JsonObject(
                    command.receiver?.let {
                        // A null receiver yields `{}`, so `decode` can rebuild the same empty
                        // payload and reproduce identical text.
                        mapOf(
                            "receiver" to
                                json.encodeToJsonElement(ReceiverCapabilities.serializer(), it),
                        )
                    } ?: emptyMap(),
                ),
            )
            is CloseSession -> envelopeOf(command, CommandType.CLOSE_SESSION, JsonObject(emptyMap()))
        }
        // Keys are emitted in `Envelope` declaration order, which received text must also follow
        // to survive the re-encoding check.
        return json.encodeToString(Envelope.serializer(), envelope)
    }

    fun decode(encoded: String): IntervalCommand {
        val envelope = json.decodeFromString(Envelope.serializer(), encoded)
        // An unlisted version fails with `upgrade_required`. An accepted version can still be
        // rejected later: a command sent as `-v4-target` that doesn't need target filtering
        // re-encodes as plain `recording-intervals-v4` and fails the final comparison.
        val isStageE = envelope.protocolVersion == "recording-intervals-e1"
        require(
            isStageE ||
                envelope.protocolVersion == "recording-intervals-v4" ||
                envelope.protocolVersion == "recording-intervals-v4-countdown-short" ||
                envelope.protocolVersion == "recording-intervals-v4-target",
        ) { "upgrade_required" }
        // Stage E envelopes, and only they, carry a camera context.
        require(isStageE == (envelope.cameraContext != null)) {
            "camera context and protocol disagree"
        }
        // Parsed before the switch so that session commands can carry it and the later context
        // check can compare against it.
        val decodedContext = envelope.cameraContext?.let { CameraContext.parse(it) }

        // An unknown `commandType` name has already failed in the enum deserializer during
        // `decodeFromString`, so this switch only sees known types.
        val command: IntervalCommand = when (envelope.commandType) {
            // No session or run id is passed here, so the checks after the switch confirm that
            // what the built command reports equals the envelope's values.
            CommandType.BEGIN_INTERVAL -> BeginInterval(
                envelope.commandId, envelope.issuerDeviceId, envelope.cameraId, planFrom(envelope.payload),
            )
            CommandType.END_INTERVAL -> EndInterval(
                envelope.commandId, envelope.issuerDeviceId, envelope.cameraId, planFrom(envelope.payload),
            )
            CommandType.STOP_CAMERA -> {
                require(
                    envelope.payload is JsonObject &&
                        envelope.payload.keys == setOf("cameraRevisionSeen"),
                ) { "STOP_CAMERA payload must contain only cameraRevisionSeen" }
                // `jsonPrimitive` throws for a non-primitive value, and `longOrNull` gives null
                // for fractional or non-numeric content. A quoted `"5"` parses to 5 here but
                // re-encodes unquoted, so it fails the final comparison.
                val revision = envelope.payload.getValue("cameraRevisionSeen").jsonPrimitive.longOrNull
                require(revision != null && revision >= 0) {
                    "STOP_CAMERA cameraRevisionSeen must be a nonnegative Long"
                }
                StopCamera(
                    envelope.commandId, envelope.issuerDeviceId, envelope.cameraId,
                    envelope.sessionId, revision,
                )
            }
            CommandType.SET_CAMERA_SETTINGS -> {
                require(
                    envelope.payload is JsonObject &&
                        envelope.payload.keys == setOf("audioEnabled"),
                ) { "SET_CAMERA_SETTINGS payload must contain only audioEnabled" }
                val audioElement = envelope.payload.getValue("audioEnabled")
                // `booleanOrNull` reads the content even from a JSON string, so `isString` is what
                // rejects a quoted `"true"`. `JsonNull` has no boolean value and is rejected as
                // well.
                require(
                    audioElement is JsonPrimitive &&
                        !audioElement.isString &&
                        audioElement.booleanOrNull != null,
                ) { "SET_CAMERA_SETTINGS audioEnabled must be a boolean" }
                SetCameraSettings(
                    envelope.commandId, envelope.issuerDeviceId, envelope.cameraId,
                    envelope.sessionId, audioElement.booleanOrNull!!,
                )
            }
            CommandType.OPEN_SESSION, CommandType.CLOSE_SESSION -> {
                // `&&` binds tighter than `||`: either command type may have an empty payload, but
                // only OPEN may have exactly the `receiver` key. A CLOSE that carries `receiver`
                // fails.
                require(
                    envelope.payload is JsonObject &&
                        (
                            envelope.payload.isEmpty() ||
                                envelope.commandType == CommandType.OPEN_SESSION &&
                                envelope.payload.keys == setOf("receiver")
                            ),
                ) { "a session command's payload is empty, or an OPEN's receiver declaration" }
                if (envelope.commandType == CommandType.OPEN_SESSION) {
                    OpenSession(
                        envelope.commandId, envelope.issuerDeviceId, envelope.cameraId,
                        envelope.sessionId,
                        envelope.payload["receiver"]?.let {
                            // When `receiver` is absent this yields null, which `encode` writes
                            // back as `{}`.
                            json.decodeFromJsonElement(ReceiverCapabilities.serializer(), it)
                        },
                        cameraContext = decodedContext,
                    )
                } else {
                    CloseSession(
                        envelope.commandId, envelope.issuerDeviceId, envelope.cameraId,
                        envelope.sessionId, cameraContext = decodedContext,
                    )
                }
            }
        }

        // Each check throws `IllegalArgumentException` with the given message, and no command is
        // returned.
        require(envelope.issuerDeviceId == command.issuerDeviceId) { "issuerDeviceId mismatch" }
        require(envelope.cameraId == command.cameraId) { "cameraId mismatch" }
        require(envelope.sessionId == command.sessionId) { "sessionId mismatch" }
        require(envelope.runId == command.runId) { "runId mismatch" }
        // Both sides are null for non-Stage E envelopes. For Stage E, the context derived from the
        // command must equal the one parsed from the envelope.
        require(StageEProtocol.contextOf(command) == decodedContext) {
            "camera context mismatch"
        }

        // The canonical re-encoding must reproduce the received text exactly.
        require(encode(command) == encoded) { "non-canonical or non-deterministic encoding" }
        return command
    }

    /**
     * Decoding errors propagate unchanged. Element order is not checked here; the final
     * re-encoding comparison does that, because `encode` writes the canonical plan.
     */
    private fun planFrom(payload: JsonElement): RunPlan =
        json.decodeFromJsonElement(RunPlan.serializer(), payload)

    @Serializable
    private enum class CommandType {
        // The constant names are the literal `commandType` strings on the wire.
        BEGIN_INTERVAL, END_INTERVAL, STOP_CAMERA, SET_CAMERA_SETTINGS, OPEN_SESSION, CLOSE_SESSION
    }

    /**
     * Declaration order fixes the key order of the JSON object, and the re-encoding check makes
     * that order part of the format.
     */
    @Serializable
    private data class Envelope(
        val protocolVersion: String,
        val issuerDeviceId: String,
        val cameraId: String,
        val sessionId: String,
        val runId: String?,
        val commandId: String,
        val commandType: CommandType,
        val payload: JsonElement,
        // Stage E only; left off the wire when null.
        @EncodeDefault(EncodeDefault.Mode.NEVER)
        val cameraContext: JsonElement? = null,
    )

    const val LOCAL_SETTINGS_SESSION = "camera_local_settings"

    /**
     * The checks are ordered: Stage E wins over target filtering, and target filtering over short
     * countdown. A command that needs both target filtering and a short countdown is therefore
     * labelled `recording-intervals-v4-target`.
     */
    private fun envelopeOf(
        command: IntervalCommand,
        type: CommandType,
        payload: JsonElement,
    ) = Envelope(
        protocolVersion =
            when {
                StageEProtocol.contextOf(command) != null -> "recording-intervals-e1"
                TargetFiltering.required(command) -> "recording-intervals-v4-target"
                ShortCountdown.required(command) -> "recording-intervals-v4-countdown-short"
                else -> "recording-intervals-v4"
            },
        issuerDeviceId = command.issuerDeviceId,
        cameraId = command.cameraId,
        sessionId = command.sessionId,
        runId = command.runId,
        commandId = command.commandId,
        commandType = type,
        payload = payload,
        cameraContext =
            StageEProtocol.contextOf(command)?.let {
                // The context's canonical text is embedded as a JSON element, so decoding compares
                // structure rather than raw text.
                Json.parseToJsonElement(it.canonical())
            },
    )

    /**
     * Sorting target ids and revision-map keys makes the output independent of insertion order.
     * `toSet` and `associateWith` keep insertion order, so ids B, A are always written as A, B. A
     * sender that lists them as B, A still decodes, but then fails the re-encoding check.
     */
    private fun RunPlan.canonical(): RunPlan =
        copy(
            targetCameraIds = targetCameraIds.sorted().toSet(),
            cameraRevisionSeen =
                cameraRevisionSeen.keys.sorted().associateWith { cameraRevisionSeen.getValue(it) },
        )
}
