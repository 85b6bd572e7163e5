/*
 * Talks to the server's run-marks endpoint: a pull reads a page of marks after a cursor, and a
 * push posts a batch of ops. Both go through one call helper that turns transport failures and
 * non-2xx statuses into null. The overloads without a principal turn that null into an
 * IOException, while the principal overloads hand null back to the caller. Answers are parsed in
 * the companion, and every body must carry the run-marks-v1 version tag. Any parse or validation
 * failure is caught by runCatching and becomes null, so a malformed answer is handled like a
 * failed request.
 */
package video.pose.app.album

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import video.pose.app.album.annotation.annotationPrincipalHeaders
import video.pose.app.interval.V2Http
import video.pose.app.media.HttpReplayManifest
import video.pose.app.speech.SpeechPrincipal

/**
 * The device side of `/recordings/marks`: a push sends [runMarksPushBody] and reads one result per
 * op, in request order; a pull pages the marks after a cursor. A principal travels as the
 * annotation headers.
 */
class HttpRunMarks internal constructor(baseUrl: String, credential: () -> String) : RunMarksRemote {
	internal val lane = HttpReplayManifest.Lane("pose-run-marks")
	private val http = V2Http(baseUrl, credential, lane = lane)

	override suspend fun pull(after: Long): RunMarksPage =
		fetch(after, null) ?: throw IOException("run marks pull failed")

	override suspend fun pull(after: Long, principal: SpeechPrincipal): RunMarksPage? = fetch(after, principal)

	override suspend fun push(ops: List<RunMarkOp>): List<RunMarkResult> =
		send(ops, null) ?: throw IOException("run marks push failed")

	override suspend fun push(ops: List<RunMarkOp>, principal: SpeechPrincipal): List<RunMarkResult>? =
		send(ops, principal)

	private suspend fun fetch(after: Long, principal: SpeechPrincipal?): RunMarksPage? {
		val text = call("GET", "/recordings/marks?after=$after", null, principal) ?: return null
		return runCatching { decodePage(text) }.getOrNull()
	}

	private suspend fun send(ops: List<RunMarkOp>, principal: SpeechPrincipal?): List<RunMarkResult>? {
		// An empty batch skips the request and answers no results, which keeps the rule of one
		// result per op.
		if (ops.isEmpty()) return emptyList()
		val text = call("POST", "/recordings/marks", runMarksPushBody(ops), principal) ?: return null
		return runCatching { decodeResults(text, ops) }.getOrNull()
	}

	// Null for a transport failure or a status outside 2xx; cancellation is rethrown.
	private suspend fun call(method: String, path: String, body: String?, principal: SpeechPrincipal?): String? {
		val response = try {
			http.execute(method, path, body, headers = annotationPrincipalHeaders(principal))
		} catch (e: CancellationException) {
			throw e
		} catch (_: Exception) {
			return null
		}
		// A 2xx answer passes its body through; a 404, for example, gives null even when it came
		// with a body.
		return response.body.takeIf { response.status in 200..299 }
	}

	internal companion object {
		const val VERSION = "run-marks-v1"
		val ERRORS = setOf(
			"unavailable", "run_gone", "forbidden", "channel_archived", "invalid_camera", "too_many",
			"text_conflict", "exists",
		)

		private fun root(text: String): JsonObject {
			val o = Json.parseToJsonElement(text).jsonObject
			// A missing or different v field fails require, and fetch or send then turns that into
			// null.
			require(o["v"]?.jsonPrimitive?.content == VERSION) { "v" }
			return o
		}

		/**
		 * text accepts only JSON strings, and number accepts only non-string primitives, so a
		 * quoted "5" is not read as seq 5.
		 */
		private fun JsonObject.text(name: String): String? =
			(this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

		private fun JsonObject.number(name: String): Long? =
			(this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

		/** Results must match the ops one to one, in order; an unknown error fails the answer. */
		fun decodeResults(text: String, ops: List<RunMarkOp>): List<RunMarkResult> {
			val results = root(text).getValue("results").jsonArray
			// If the number of results differs from the number of ops, the whole answer is
			// rejected.
			require(results.size == ops.size) { "results" }
			return results.mapIndexed { i, element ->
				val o = element.jsonObject
				val op = ops[i]
				// Each result must echo the four identifiers of the op at the same index, so
				// results that come back in a different order fail here.
				require(o.text("id") == op.id && o.text("riderId") == op.riderId &&
					o.text("sessionId") == op.sessionId && o.text("runId") == op.runId) { "result" }
				val error = o.text("error")
				// The error must be absent or one of the listed codes; any other code fails the
				// whole answer.
				require(error == null || error in ERRORS) { "error" }
				RunMarkResult(op, (o["mark"] as? JsonObject)?.let(::decodeMark), o.number("seq"), error)
			}
		}

		fun decodePage(text: String): RunMarksPage {
			val o = root(text)
			val items = o.getValue("items").jsonArray.map { element ->
				val item = element.jsonObject
				RunMarkItem(
					requireNotNull(item.text("riderId")), requireNotNull(item.text("sessionId")),
					requireNotNull(item.text("runId")), decodeMark(item.getValue("mark").jsonObject),
					requireNotNull(item.number("seq")),
				)
			}
			// upTo is required and every item needs its seq. more counts as false when it is
			// absent or not a boolean.
			return RunMarksPage(items, requireNotNull(o.number("upTo")), (o["more"] as? JsonPrimitive)?.booleanOrNull == true)
		}

		/**
		 * A missing id or creator throws. The flags default to false, and textRevision and
		 * preSkipSamples default to 0. Audio is built with an empty string and the REMOTE state.
		 */
		fun decodeMark(o: JsonObject): RunMarkWire = RunMarkWire(
			id = requireNotNull(o.text("id")),
			creator = requireNotNull(o.text("creator")),
			deleted = (o["deleted"] as? JsonPrimitive)?.booleanOrNull == true,
			full = (o["full"] as? JsonPrimitive)?.booleanOrNull == true,
			cameraId = o.text("cameraId"),
			streamId = o.text("streamId"),
			sourcePtsUs = o.number("sourcePtsUs"),
			text = o.text("text"),
			// The drawing travels as JSON and is kept as its text, as the push sends it.
			drawing = o["drawing"]?.takeUnless { it is JsonNull }?.toString(),
			textRevision = o.number("textRevision") ?: 0L,
			audio = (o["audio"] as? JsonObject)?.let { a ->
				MarkAudio(
					requireNotNull(a.number("bytes")), requireNotNull(a.text("sha256")),
					requireNotNull(a.number("parts")).toInt(), requireNotNull(a.number("durationMs")),
					"", MarkAudioState.REMOTE, a.number("preSkipSamples")?.toInt() ?: 0,
				)
			},
			autoAppended = (o["autoAppended"] as? JsonPrimitive)?.booleanOrNull == true,
			creatorAccount = o.text("creatorAccount"),
			createdAtMs = o.number("createdAtMs"),
			anchorScope = o.text("anchorScope"),
		)
	}
}
