/*
 * Decodes replay manifest JSON into a ReplayManifestPage after strict checks, and encodes a page
 * back into the same wire shape. Each public decode entry point calls page, which checks the
 * header against the playback target and then walks segments, tracks, parts, assets and bounds.
 * The text, long and array helpers throw IllegalArgumentException named after the failing key, so
 * any missing or mistyped field rejects the whole page. A url-expiry deadline is computed once per
 * page and passed down to every asset, and each non-empty asset url must pass permitted.
 */
package video.pose.core.media

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import video.pose.core.cloud.OriginalObjectKeys
import video.pose.core.interval.IntervalStatus
import video.pose.core.interval.PreviewKey
import video.pose.core.region.UploadHosts

/**
 * The replay manifest wire (`v` 3, or 5 for a composition): `{v, owner, sessionId, runId | previewId,
 * [compositionId], coverageVersion, status, mediaState, urlTtlMs, next, segments[{ordinal, streamId,
 * fromUs, toUs, tracks[{trackId, kind, codecs, timescale, init: asset}], parts[{trackId, seq,
 * decodeStartTicks, durationTicks, independent, firstSampleUs, asset}]}], [truncation], [reason],
 * [bounds]}` with asset `{assetId, url, sizeBytes: "decimal", sha256Hex}`. An empty url is an asset
 * only a nearby camera serves; any other url must be [permitted].
 */
object ReplayManifestWire {

    /**
     * Expects wire version 3 for a run target and no compositionId key.
     */
    fun decode(
        body: String,
        run: ReplayRun,
        mediaHost: String,
        startedAtElapsedMs: Long,
        allowResume: Boolean = true,
        source: ReplaySource? = null,
    ): ReplayManifestPage = page(body, PlaybackTarget.Run(run), mediaHost, startedAtElapsedMs, allowResume, 3)

    /**
     * Expects version 5 with a compositionId key present; resume is always allowed here.
     */
    fun decodeComposition(
        body: String,
        run: ReplayRun,
        mediaHost: String,
        startedAtElapsedMs: Long,
        source: ReplaySource? = null,
    ): ReplayManifestPage = page(body, PlaybackTarget.Run(run), mediaHost, startedAtElapsedMs, true, 5)

    /**
     * Matches sessionId and previewId against the preview's key instead of a runId.
     */
    fun decodePreview(
        body: String,
        target: PlaybackTarget.Preview,
        mediaHost: String,
        startedAtElapsedMs: Long,
        allowResume: Boolean = true,
    ): ReplayManifestPage = page(body, target, mediaHost, startedAtElapsedMs, allowResume, 3)

    /**
     * Both listing encoders share encode, which always writes version 3 and never a compositionId,
     * so only decode and decodePreview read their output.
     */
    fun encodeListing(page: ReplayManifestPage): String = encode(page)

    fun encodePreviewListing(page: ReplayManifestPage): String = encode(page)

    /** An https url of [owner]'s objects on the media host, a registry-listed host, or a replica host. */
    fun permitted(asset: ReplayAsset, owner: String, mediaHost: String): Boolean = try {
        // A url that URI cannot parse throws, and the catch below turns that into false.
        val uri = URI(asset.url)
        val host = uri.host
        val path = uri.rawPath ?: ""
        val prefix = OriginalObjectKeys.prefixFor(owner)
        uri.scheme == "https" && uri.rawUserInfo == null && uri.rawFragment == null && host != null &&
            uri.port == -1 && (uri.path ?: "").split('/').none { it == "." || it == ".." } && (
                UploadHosts.readable(host, mediaHost) && path.startsWith(UploadHosts.objectPath(host, prefix)) ||
                    regional(asset.url) && path.startsWith("/${UploadHosts.REPLICA_CONTAINER}/$prefix")
                )
    } catch (_: Exception) {
        false
    }

    /** Whether [url] reads a replica on a regional replica host rather than the home copy. */
    fun regional(url: String): Boolean = try {
        // Needs a listed replica host and a path inside the replica container; the owner prefix is
        // checked separately by permitted.
        val uri = URI(url)
        uri.host in UploadHosts.REPLICA_HOSTS &&
            (uri.rawPath ?: "").startsWith("/${UploadHosts.REPLICA_CONTAINER}/")
    } catch (_: Exception) {
        false
    }

    private fun page(
        body: String,
        target: PlaybackTarget,
        mediaHost: String,
        started: Long,
        allowResume: Boolean,
        version: Int,
    ): ReplayManifestPage {
        // Invalid JSON fails inside the parser; a valid non-object root such as an array fails
        // here.
        val root = Json.parseToJsonElement(body) as? JsonObject ?: throw IllegalArgumentException("manifest")
        require(long(root, "v") == version.toLong()) { "v" }
        // A composition names its id (null while pending); a plain manifest never carries one.
        if (version == 5) require(root.containsKey("compositionId")) else require(!root.containsKey("compositionId"))
        // The owner and ids are checked before any segment is read, so a page for another run
        // fails before any asset url is looked at.
        require(text(root, "owner") == target.owner) { "owner" }
        when (target) {
            is PlaybackTarget.Run -> require(
                text(root, "sessionId") == target.run.key.sessionId && text(root, "runId") == target.run.key.runId,
            ) { "run" }
            is PlaybackTarget.Preview -> require(
                PreviewKey(text(root, "sessionId"), text(root, "previewId")) == target.key,
            ) { "preview" }
        }
        // The ttl becomes the deadline below: started 1_000 with urlTtlMs 600_000 gives assets
        // valid until 601_000 on the same elapsed clock; addExact throws on overflow instead of
        // wrapping.
        val ttl = long(root, "urlTtlMs")
        require(ttl >= 0) { "urlTtlMs" }
        val next = optionalText(root, "next")
        // Only a remote page may carry a server cursor; a nearby listing pages by ReplayCursor.
        if (!allowResume && next != null) ReplayCursor.parse(next)
        val segments = array(root, "segments").map { segment(it, target.owner, mediaHost, Math.addExact(started, ttl)) }
        // Segment ordinals must be unique: [0, 1, 1] gives a set of size 2 against 3 segments and
        // fails.
        require(segments.map { it.ordinal }.toSet().size == segments.size) { "ordinals" }
        // A truncation that is absent, null or not an object is treated as missing.
        val truncation = (root["truncation"] as? JsonObject)?.let {
            ReplayTruncation(long(it, "segment").toInt(), long(it, "trackId").toInt(), long(it, "fromSeq"), text(it, "reason"))
        }
        // Bounds are copied into the page only when present as an array, so an absent key keeps
        // the page's default bounds.
        val bounds = (root["bounds"] as? JsonArray)?.map { bound(it) }
        val pageOf = ReplayManifestPage(
            target, long(root, "coverageVersion"), IntervalStatus.valueOf(text(root, "status")),
            ReplayMediaState.valueOf(text(root, "mediaState")), truncation, ttl, next, segments,
            optionalText(root, "reason"),
        )
        return if (bounds == null) pageOf else pageOf.copy(bounds = bounds)
    }

    private fun segment(element: JsonElement, owner: String, mediaHost: String, deadline: Long): ReplaySegment {
        val s = element as? JsonObject ?: throw IllegalArgumentException("segment")
        val streamId = text(s, "streamId")
        val fromUs = long(s, "fromUs")
        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; an absent or null toUs
        // leaves the segment open-ended.
        val toUs = (s["toUs"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let { long(s, "toUs") }
        // A zero-length range such as fromUs 5, toUs 5 is allowed.
        require(fromUs >= 0 && (toUs == null || toUs >= fromUs)) { "segment range" }
        val tracks = array(s, "tracks").map {
            val t = it as? JsonObject ?: throw IllegalArgumentException("track")
            val trackId = long(t, "trackId").toInt()
            val kind = TrackKind.valueOf(text(t, "kind"))
            val codecs = text(t, "codecs")
            val timescale = long(t, "timescale")
            require(timescale > 0) { "timescale" }
            // Init assets have no seq, decode start or duration, and are always marked
            // independent.
            val init = asset(t["init"], owner, mediaHost, deadline) { id, url, size, sha, until ->
                ReplayAsset(id, url, size, sha, streamId, trackId, kind, codecs, timescale, null, null, null, true, until)
            }
            ReplayTrack(trackId, kind, codecs, timescale, init)
        }
        // Track ids must be unique within a segment so that each part resolves to exactly one
        // track.
        require(tracks.map { it.trackId }.toSet().size == tracks.size) { "tracks" }
        val parts = array(s, "parts").map {
            val p = it as? JsonObject ?: throw IllegalArgumentException("part")
            // Each part must name a track declared in this same segment.
            val track = tracks.firstOrNull { t -> t.trackId == long(p, "trackId").toInt() }
                ?: throw IllegalArgumentException("part track")
            val seq = long(p, "seq")
            val start = long(p, "decodeStartTicks")
            val duration = long(p, "durationTicks")
            // Seq and decode start may be zero, but a part must last at least one tick.
            require(seq >= 0 && start >= 0 && duration > 0) { "part" }
            // Must be an unquoted true or false literal: a quoted "true" fails the isString check,
            // and 1 fails toBooleanStrict.
            val independent = (p["independent"] as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toBooleanStrict()
                ?: throw IllegalArgumentException("independent")
            val asset = asset(p["asset"], owner, mediaHost, deadline) { id, url, size, sha, until ->
                ReplayAsset(
                    id, url, size, sha, streamId, track.trackId, track.kind, track.codecs, track.timescale,
                    seq, start, duration, independent, until,
                )
            }
            ReplayPart(asset, long(p, "firstSampleUs"))
        }
        // audioWithheld is optional and defaults to false.
        return ReplaySegment(
            long(s, "ordinal").toInt(), streamId, fromUs, toUs, tracks, parts,
            (s["audioWithheld"] as? JsonPrimitive)?.content?.toBooleanStrict() ?: false,
        )
    }

    private fun asset(
        element: JsonElement?,
        owner: String,
        mediaHost: String,
        deadline: Long,
        build: (String, String, Long, String, Long) -> ReplayAsset,
    ): ReplayAsset {
        val a = element as? JsonObject ?: throw IllegalArgumentException("asset")
        val sizeText = text(a, "sizeBytes")
        // sizeBytes is carried as a decimal string: "0", or 1 to 19 digits with no leading zero,
        // so "007" is rejected.
        require(Regex("0|[1-9][0-9]{0,18}").matches(sizeText)) { "sizeBytes" }
        val sha = text(a, "sha256Hex")
        // Only lowercase hex is accepted, exactly 64 characters.
        require(Regex("[0-9a-f]{64}").matches(sha)) { "sha256Hex" }
        val url = text(a, "url")
        // An empty url, an asset only a nearby camera serves, gets Long.MAX_VALUE so it never
        // expires; any other url expires at the page deadline.
        val asset = build(text(a, "assetId"), url, sizeText.toLong(), sha, if (url.isEmpty()) Long.MAX_VALUE else deadline)
        // The asset is built before the check because permitted reads the url from the asset
        // itself.
        require(url.isEmpty() || permitted(asset, owner, mediaHost)) { "asset url" }
        return asset
    }

    /**
     * fromUs, toUs, detail and emptyReason may be absent or null; withdrawalEpoch defaults to 0,
     * while trimmed and timing are required.
     */
    private fun bound(element: JsonElement): ReplayBound {
        val b = element as? JsonObject ?: throw IllegalArgumentException("bound")
        fun optionalLong(key: String) = (b[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let { long(b, key) }
        return ReplayBound(
            long(b, "ordinal").toInt(), text(b, "streamId"), ReplayDisposition.valueOf(text(b, "disposition")),
            optionalLong("fromUs"), optionalLong("toUs"),
            (b["trimmed"] as? JsonPrimitive)?.content?.toBooleanStrict() ?: throw IllegalArgumentException("trimmed"),
            ReplayTiming.of(text(b, "timing")), optionalLong("withdrawalEpoch") ?: 0L,
            optionalText(b, "detail"), optionalText(b, "emptyReason")?.let { ReplayEmptyReason.of(it) },
        )
    }

    /**
     * Absent next, reason, toUs and similar fields are written as JSON null, which the decoders
     * read back as absent; bounds are always written, even as an empty array.
     */
    private fun encode(page: ReplayManifestPage): String = buildJsonObject {
        put("v", 3)
        put("owner", page.target.owner)
        when (val target = page.target) {
            is PlaybackTarget.Run -> {
                put("sessionId", target.run.key.sessionId)
                put("runId", target.run.key.runId)
            }
            is PlaybackTarget.Preview -> {
                put("sessionId", target.key.sessionId)
                put("previewId", target.key.previewId)
            }
        }
        put("coverageVersion", page.coverageVersion)
        put("status", page.status.name)
        put("mediaState", page.mediaState.name)
        put("urlTtlMs", page.urlTtlMs)
        put("next", page.next)
        put("reason", page.reason)
        page.truncation?.let {
            put("truncation", buildJsonObject {
                put("segment", it.segment); put("trackId", it.trackId); put("fromSeq", it.fromSeq); put("reason", it.reason)
            })
        }
        put("segments", JsonArray(page.segments.map { segment ->
            buildJsonObject {
                put("ordinal", segment.ordinal)
                put("streamId", segment.streamId)
                put("fromUs", segment.fromUs)
                put("toUs", segment.toUs)
                put("audioWithheld", segment.audioWithheld)
                put("tracks", JsonArray(segment.tracks.map {
                    buildJsonObject {
                        put("trackId", it.trackId); put("kind", it.kind.name); put("codecs", it.codecs)
                        put("timescale", it.timescale); put("init", assetJson(it.init))
                    }
                }))
                put("parts", JsonArray(segment.parts.map {
                    buildJsonObject {
                        put("trackId", it.trackId); put("seq", it.seq); put("decodeStartTicks", it.decodeStartTicks)
                        put("durationTicks", it.durationTicks); put("independent", it.asset.independent)
                        put("firstSampleUs", it.firstSampleUs); put("asset", assetJson(it.asset))
                    }
                }))
            }
        }))
        put("bounds", JsonArray(page.bounds.map {
            buildJsonObject {
                put("ordinal", it.ordinal); put("streamId", it.streamId); put("disposition", it.disposition.name)
                put("fromUs", it.fromUs); put("toUs", it.toUs); put("trimmed", it.trimmed)
                // A timing with no wire name is written as "unknown".
                put("timing", it.timing.wire ?: "unknown"); put("withdrawalEpoch", it.withdrawalEpoch)
                put("detail", it.detail); put("emptyReason", it.emptyReason?.wire)
            }
        }))
    }.toString()

    private fun assetJson(asset: ReplayAsset) = buildJsonObject {
        put("assetId", asset.assetId); put("url", asset.url)
        // The size is written as a string so it passes decode's sizeBytes format on the way back.
        put("sizeBytes", asset.sizeBytes.toString()); put("sha256Hex", asset.sha256Hex)
    }

    /**
     * Only JSON strings are accepted, so a number or null in a text field is rejected.
     */
    private fun text(o: JsonObject, key: String): String =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalArgumentException(key)

    /**
     * Absent or null gives null, but a present non-string value still throws through text.
     */
    private fun optionalText(o: JsonObject, key: String): String? =
        if (o[key] == null || o[key] is JsonNull) null else text(o, key)

    // Numbers are JSON numbers below 2^53, never quoted.
    private fun long(o: JsonObject, key: String): Long =
        (o[key] as? JsonPrimitive)?.takeUnless { it.isString || it is JsonNull }?.longOrNull
            ?.takeIf { it in -9_007_199_254_740_991L..9_007_199_254_740_991L } ?: throw IllegalArgumentException(key)

    /**
     * A missing key or a non-array value throws with the key name.
     */
    private fun array(o: JsonObject, key: String): JsonArray = o[key] as? JsonArray ?: throw IllegalArgumentException(key)
}
