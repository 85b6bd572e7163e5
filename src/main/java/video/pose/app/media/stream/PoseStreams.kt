/*
 * Turns a demo stream spec into playable items whose URIs use a private scheme, then serves the
 * bytes behind those URIs. playable builds one DASH manifest per segment, giving each distinct
 * asset an index in first-seen order. It registers the manifests, asset list and reader under a
 * random token in the shared docs map. Media3 later asks bytes for each URI, which returns a
 * manifest directly or reads an asset through the reader and an LRU cache. Releasing the Playable
 * removes the token and closes the reader, after which every URI for it resolves to null.
 */
package video.pose.app.media.stream

import android.content.Context
import android.net.Uri

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource

import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.collections.ArrayList
import kotlin.collections.HashMap

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow

import video.pose.app.album.ClipPlaybackSource
import video.pose.app.album.Playable
import video.pose.app.album.PlaybackItem
import video.pose.app.album.demos.DemoStreamSpec
import video.pose.core.media.OriginalTickTime
import video.pose.core.media.ReplayAsset
import video.pose.core.media.ReplayPart
import video.pose.core.media.ReplayTrack

/**
 * Serves demo streams over the `posestream` scheme.
 *
 * Each segment gets its own DASH manifest whose segment URLs (`a/<index>`) point into the
 * stream's asset list. Asset bytes come from the spec's reader; assets up to [CACHE_ASSET_MAX]
 * bytes are kept in an LRU cache bounded by [CACHE_BYTES].
 */
object PoseStreams {

    const val SCHEME = "posestream"

    /** Query parameter that renames the representation id in a served manifest. */
    const val REP = "rep"

    const val CACHE_BYTES = 12L * 1024 * 1024
    /**
     * This works out to 4 MiB per asset, against a 12 MiB total per document.
     */
    const val CACHE_ASSET_MAX = 2L * 2 * 1024 * 1024

    /**
     * Keyed by the token that serves as URI host; entries live from playable until its Playable
     * release callback runs.
     */
    private val docs = ConcurrentHashMap<String, Doc>()

    /**
     * Builds one segment's DASH manifest; asset URLs use the indexes returned by [assetIndex].
     */
    internal fun manifest(
        token: String,
        presentedUs: Long,
        startTicks: Long,
        video: ReplayTrack,
        videoParts: List<ReplayPart>,
        audio: ReplayTrack?,
        audioParts: List<ReplayPart>,
        assetIndex: (ReplayAsset) -> Int,
    ): String {
        val startUs = OriginalTickTime.us(startTicks, video.timescale)
        // The duration is formatted as seconds with six decimals, for example 2_500_000 µs becomes
        // "PT2.500000S".
        val duration = "PT${BigDecimal.valueOf(presentedUs, 6).toPlainString()}S"
        return buildString {
            append("""<?xml version="1.0" encoding="UTF-8"?>""")
            append("""<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" """)
            append("""profiles="urn:mpeg:dash:profile:isoff-on-demand:2011" """)
            append("""minBufferTime="PT2S" mediaPresentationDuration="""").append(duration).append("\">")
            append("""<Period id="0" start="PT0S" duration="""").append(duration).append("\">")
            // The video set is always written with representation id 1, which is the id the REP
            // query parameter rewrites. Audio uses id 2.
            append(set(video, video, videoParts, startTicks, startUs, "video/mp4", 1, assetIndex))
            if (audio != null && audioParts.isNotEmpty()) {
                append(set(video, audio, audioParts, startTicks, startUs, "audio/mp4", 2, assetIndex))
            }
            append("</Period></MPD>")
        }
    }

    private fun set(
        video: ReplayTrack,
        track: ReplayTrack,
        parts: List<ReplayPart>,
        videoStartTicks: Long,
        startUs: Long,
        mime: String,
        id: Int,
        assetIndex: (ReplayAsset) -> Int,
    ): String = buildString {
        // Presentation offset in the track's own timescale; other tracks convert the video start
        // from microseconds.
        val offset = if (track === video) videoStartTicks
        else OriginalTickTime.mul(startUs, track.timescale) / 1_000_000L
        append("""<AdaptationSet mimeType="""").append(mime)
            .append("""" segmentAlignment="false" startWithSAP="1">""")
        append("""<Representation id="""").append(id)
            .append("""" codecs="""").append(xml(track.codecs)).append("\" bandwidth=\"")
            .append(bandwidth(parts, track.timescale)).append("\">")
        append("""<SegmentList timescale="""").append(track.timescale)
            .append("""" presentationTimeOffset="""").append(offset).append("\">")
        // The init segment also goes through assetIndex, so an init shared between segments maps
        // to a single asset index.
        append("""<Initialization sourceURL="a/""").append(assetIndex(track.init))
            .append("\"/>")
        append("<SegmentTimeline>")
        // The timeline entries and the SegmentURL entries both follow the order of parts, so the
        // nth S element describes the nth media URL.
        parts.forEach { append("<S t=\"").append(it.decodeStartTicks).append("\" d=\"").append(it.durationTicks).append("\"/>") }
        append("</SegmentTimeline>")
        parts.forEach { append("<SegmentURL media=\"a/").append(assetIndex(it.asset)).append("\"/>") }
        append("</SegmentList></Representation></AdaptationSet>")
    }

    /**
     * Bits per second over the parts: 1_000_000 bytes across 90_000 ticks at timescale 90_000
     * gives 8_000_000. A zero total duration is treated as one tick, and the result is at least 1.
     */
    private fun bandwidth(parts: List<ReplayPart>, timescale: Long): Long =
        (8L * parts.sumOf { it.asset.sizeBytes } * timescale / parts.sumOf { it.durationTicks }.coerceAtLeast(1L))
            .coerceAtLeast(1L)

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped again.
     */
    private fun xml(text: String) = text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")

    /** Returns null, closing the reader, when the spec has no segments or more than thirty-two. */
    fun playable(
        spec: DemoStreamSpec,
        fenced: StateFlow<Boolean>,
    ): Playable? {
        if (spec.segments.isEmpty() || spec.segments.size > 32) {
            spec.reader.close()
            return null
        }
        val token = UUID.randomUUID().toString()
        val assets = ArrayList<ReplayAsset>()
        // Assets are matched by assetId with a linear scan; a new id is appended, so indexes stay
        // stable and follow first-use order across all segments.
        fun indexOf(asset: ReplayAsset): Int =
            assets.indexOfFirst { it.assetId == asset.assetId }.takeIf { it >= 0 } ?: run {
                val value = assets.size
                assets.add(asset)
                value
            }
        val manifests = HashMap<String, ByteArray>()
        val items = spec.segments.mapIndexed { index, segment ->
            val name = "s$index.mpd"
            manifests[name] = manifest(
                token,
                segment.presentedUs,
                segment.startTicks,
                segment.video,
                segment.videoParts,
                segment.audio,
                segment.audioParts,
                ::indexOf,
            ).toByteArray(Charsets.UTF_8)
            PlaybackItem(
                uri = Uri.parse("$SCHEME://$token/$name"),
                durationUs = segment.presentedUs,
                source = ClipPlaybackSource(
                    streamId = segment.streamId,
                    startTicks = segment.startTicks,
                    timescale = segment.video.timescale,
                    durationUs = segment.presentedUs,
                ),
            )
        }
        // The document is registered only after every manifest is built, so the asset list it
        // copies already holds every index that the manifests reference.
        docs[token] = Doc(
            manifests = manifests,
            assets = assets.toList(),
            read = { spec.reader.read(it) },
            close = { runCatching { spec.reader.close() } },
        )
        // Removing the entry before closing means later calls to bytes for this token return null
        // instead of reading from a closed reader.
        return Playable.streamed(items, fenced) { docs.remove(token)?.close?.invoke() }
    }

    /** Resolves a `posestream` URI to manifest or asset bytes, or null when it is unknown. */
    internal fun bytes(uri: Uri): ByteArray? {
        val doc = docs[uri.host ?: return null] ?: return null
        val name = uri.path?.trimStart('/') ?: return null
        // Manifest names are matched before asset paths. With REP present, only the first
        // representation with id 1 (the video one) is renamed, using the escaped value.
        doc.manifests[name]?.let { manifest ->
            return uri.getQueryParameter(REP)?.let { value ->
                manifest.toString(Charsets.UTF_8)
                    .replaceFirst("""<Representation id="1"""", """<Representation id="${xml(value)}"""")
                    .toByteArray(Charsets.UTF_8)
            } ?: manifest
        }
        if (!name.startsWith("a/")) return null
        val index = name.removePrefix("a/").toIntOrNull() ?: return null
        // The cache is only locked around the lookup and the store, not the read. Two concurrent
        // misses may both read the asset, and the second keep replaces the first entry.
        synchronized(doc.cache) { doc.cache[index] }?.let { return it }
        val asset = doc.assets.getOrNull(index) ?: return null
        // runBlocking blocks the loader thread that calls bytes. A null from the reader becomes
        // null here, which PoseStreamDataSource turns into an IOException.
        val read = runBlocking { doc.read(asset) } ?: return null
        synchronized(doc.cache) { doc.keep(index, read) }
        return read
    }

    fun dataSourceFactory(context: Context): DataSource.Factory {
        val fallback = DefaultDataSource.Factory(context)
        // Each createDataSource call gets its own PoseStreamDataSource together with a fresh
        // source from the default factory.
        return DataSource.Factory { SchemeDataSource(PoseStreamDataSource(), fallback.createDataSource()) }
    }

    private class Doc(
        val manifests: Map<String, ByteArray>,
        val assets: List<ReplayAsset>,
        val read: suspend (ReplayAsset) -> ByteArray?,
        val close: () -> Unit,
    ) {
        /**
         * Access order is set, so the lookup in bytes moves an entry to the end and iteration
         * starts from the least recently used entry.
         */
        val cache = LinkedHashMap<Int, ByteArray>(16, 0.75f, true)
        var cachedBytes = 0L

        /**
         * Entries larger than CACHE_ASSET_MAX are never stored. Otherwise the entry is stored, and
         * the oldest entries are evicted until the total is at most CACHE_BYTES, skipping the
         * entry just stored. For example, holding 10 MiB and adding 3 MiB evicts old entries until
         * 12 MiB or less remain.
         */
        fun keep(index: Int, bytes: ByteArray) {
            if (bytes.size.toLong() > CACHE_ASSET_MAX) return
            cache.put(index, bytes)?.let { cachedBytes -= it.size }
            cachedBytes += bytes.size
            val iterator = cache.entries.iterator()
            while (cachedBytes > CACHE_BYTES && iterator.hasNext()) {
                val old = iterator.next()
                if (old.key == index) continue
                cachedBytes -= old.value.size
                iterator.remove()
            }
        }
    }
}
