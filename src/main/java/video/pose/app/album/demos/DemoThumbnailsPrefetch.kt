/*
 * Passes id and ask pairs for eligible entries to serveUntil, then lists the ids that have a jpg
 * on disk or a held thumbnail.
 */
package video.pose.app.album.demos

import java.io.File

/** 先为缺缩略图的演示条目（至多 480 个）取图，再返回已有缩略图或仍被持有的条目 id。 */
internal suspend fun DemoThumbnails.prefetchBody(entries: List<DemoEntry.Published>): LinkedHashSet<String> {
    val now = System.currentTimeMillis()
    val missing = entries.distinctBy { it.id }
        .filter {
            // An id with no entry in none counts as 0, so it is eligible. Held entries and ids
            // whose none time is still in the future are skipped.
            DemoIds.demo(it.id) && !File(root, "${it.id}.jpg").isFile &&
                (none[it.id] ?: 0L) <= now && held(it) == null
        }
        .take(DemoThumbnails.MAX_PREFETCH)
    serveUntil(missing.map { it.id to ask(it) })
    // This check runs after serveUntil, so newly written files count. The LinkedHashSet keeps
    // entry order and drops repeated ids.
    return entries.mapNotNullTo(LinkedHashSet()) { published ->
        published.id.takeIf { File(root, "${published.id}.jpg").isFile || held(published) != null }
    }
}
