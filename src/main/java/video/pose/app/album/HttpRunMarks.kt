/*
 * Builds the JSON wire form of Run Marks ops and measures its UTF-8 size. runMarksOpJson maps each
 * op variant to an object with an "op" verb followed by rider, session, run and id keys.
 * runMarksPushBody wraps a list of these objects in a versioned envelope. The byte helpers
 * serialize the same shapes again to count their encoded length, since nothing is cached.
 */
package video.pose.app.album

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import kotlin.text.Charsets

/**
 * JSON shape of a single Run Marks op.
 */
fun runMarksOpJson(op: RunMarkOp): JsonObject = when (op) {

	is RunMarkOp.Create -> buildJsonObject {
		put("op", "create")
		put("riderId", op.riderId)
		put("sessionId", op.sessionId)
		put("runId", op.runId)
		put("id", op.id)
		put("cameraId", op.cameraId)
		put("streamId", op.streamId)
		put("sourcePtsUs", op.sourcePtsUs)
		put("text", op.text)
		// drawing is a JSON string; it is embedded as a parsed JSON value
		put("drawing", op.drawing?.let { Json.parseToJsonElement(it) } ?: JsonNull)
		put("audio", op.audio?.let { a ->
			buildJsonObject {
				put("bytes", a.bytes); put("sha256", a.sha256); put("parts", a.parts)
				put("durationMs", a.durationMs); put("preSkipSamples", a.preSkipSamples)
			}
		} ?: JsonNull)
		// A null thread leaves the key out entirely, while a null drawing or audio is sent as an
		// explicit JSON null.
		op.thread?.let { put("thread", it) }
	}

	is RunMarkOp.Edit -> buildJsonObject {
		// append=true flips the wire verb
		put("op", if (op.append) "append" else "edit")
		put("riderId", op.riderId)
		put("sessionId", op.sessionId)
		put("runId", op.runId)
		put("id", op.id)
		put("operationId", op.operationId)
		put("expectedRevision", op.expectedRevision)
		put("text", op.text)
	}

	is RunMarkOp.Delete -> buildJsonObject {
		put("op", "delete")
		put("riderId", op.riderId)
		put("sessionId", op.sessionId)
		put("runId", op.runId)
		put("id", op.id)
		// A null expectedRevision on delete leaves the key out, unlike edit and draw, which always
		// send it.
		op.expectedRevision?.let { put("expectedRevision", it) }
	}

	is RunMarkOp.Draw -> buildJsonObject {
		put("op", "draw")
		put("riderId", op.riderId)
		put("sessionId", op.sessionId)
		put("runId", op.runId)
		put("id", op.id)
		put("operationId", op.operationId)
		put("expectedRevision", op.expectedRevision)
		put("drawing", op.drawing?.let { Json.parseToJsonElement(it) } ?: JsonNull)
	}
}

/**
 * UTF-8 byte size of one op's JSON shape.
 */
fun runMarksOpBytes(op: RunMarkOp): Int = runMarksOpJson(op).toString().toByteArray(Charsets.UTF_8).size

/**
 * Push body framing: `{"v":"run-marks-v1","ops":[...]}`.
 */
fun runMarksPushBody(ops: List<RunMarkOp>): String = buildJsonObject {
	put("v", "run-marks-v1")
	put("ops", buildJsonArray { ops.forEach { add(runMarksOpJson(it)) } })
}.toString()

/**
 * Counts the envelope and separators too, so an empty list still gives 29 bytes for
 * {"v":"run-marks-v1","ops":[]}.
 */
fun runMarksPushBodyBytes(ops: List<RunMarkOp>): Int = runMarksPushBody(ops).toByteArray(Charsets.UTF_8).size
