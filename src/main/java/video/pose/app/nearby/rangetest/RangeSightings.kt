/*
 * Keeps the latest BLE chat sighting for each role, short id and primary PHY, timestamped with the
 * injected clock, and answers queries over entries no older than maxAgeMs. record overwrites
 * entries in place, and strongest, onlyExcluded and rssi all filter through fresh, so stale
 * entries are skipped but never removed.
 */
package video.pose.app.nearby.rangetest

import java.util.concurrent.ConcurrentHashMap
import video.pose.app.nearby.ble.BleChatSighting

class RangeSightings(
    private val nowMs: () -> Long,
    private val maxAgeMs: Long = MAX_AGE_MS,
) {
    private val latest = ConcurrentHashMap<String, Seen>()

    fun record(sighting: BleChatSighting) {
        // Keeps only the latest sighting per role, short id and primary PHY.
        latest["${sighting.role}|${sighting.shortId}|${sighting.primaryPhy}"] = Seen(sighting, nowMs())
    }

    private fun fresh(
        role: Int,
        shortId: String?,
        coded: Boolean?,
        exclude: Set<String> = emptySet(),
    ): List<Seen> {
        val now = nowMs()
        // An entry is fresh when its age is at most maxAgeMs, and a null shortId or coded matches
        // any value.
        return latest.values.filter { seen ->
            seen.sighting.role == role &&
                now - seen.atMs <= maxAgeMs &&
                seen.sighting.shortId !in exclude &&
                (shortId == null || seen.sighting.shortId == shortId) &&
                (coded == null || seen.sighting.onCodedPhy == coded)
        }
    }

    fun strongest(
        role: Int,
        shortId: String?,
        coded: Boolean?,
        exclude: Set<String> = emptySet(),
    ): BleChatSighting? =
        fresh(role, shortId, coded, exclude).maxByOrNull { it.sighting.rssi }?.sighting

    fun onlyExcluded(role: Int, coded: Boolean?, exclude: Set<String>): Boolean {
        // With nothing excluded, the answer is always false.
        if (exclude.isEmpty()) return false
        val visible = fresh(role, null, coded)
        // An empty visible list gives false, because all() alone would return true for it.
        return visible.isNotEmpty() && visible.all { it.sighting.shortId in exclude }
    }

    fun rssi(role: Int, shortId: String?, coded: Boolean? = null): Int? =
        if (shortId == null) null
        else fresh(role, shortId, coded).maxByOrNull { it.atMs }?.sighting?.rssi

    private class Seen(
        val sighting: BleChatSighting,
        val atMs: Long,
    )

    companion object {
        const val MAX_AGE_MS = 5_000L
    }
}
