package video.pose.app.chat

import android.content.Intent

/**
 * Recognizes pose.video channel links, Jam join links and share links, and builds share links
 * and share intents.
 */
object ChannelLinks {
    /** Base URL of channel links. */
    const val PREFIX = "https://pose.video/c/"

    /** Base URL of Jam join links: https://pose.video/j/<slug>. `j/`, not `c/`. */
    const val PREFIX_J = "https://pose.video/j/"

    private val TOKEN = Regex("^[A-Za-z0-9_-]{32}$")    // 32 URL-safe base64 characters

    // Anchored pattern; the token sits in group 1.
    private val URL = Regex("^(?i:https)://(?i:pose\\.video)/c/([A-Za-z0-9_-]{32})/?(?:[?#].*)?$")
    // The Jam join counterpart, same anchoring. Slugs are lowercase a-z0-9 joined by single hyphens.
    private val URL_J = Regex("^(?i:https)://(?i:pose\\.video)/j/([a-z0-9]+(?:-[a-z0-9]+)*)(?:/[^?#]*)?(?:[?#].*)?$")
    // Direct media or review link: `r` (run) or `f` (folder) in group 1, the id in group 2.
    private val VIDEO = Regex("^(?i:https)://(?i:pose\\.video)/(?:media|review)/([rf])/([A-Za-z0-9_.~%-]{1,700})/?(?:[?#].*)?$")

    // Share link under a Jam join link: the kind letter in group 1, the id in group 2.
    private val SUFFIX = Regex("^(?i:https)://(?i:pose\\.video)/j/[a-z0-9]+(?:-[a-z0-9]+)*/([vfde])/([A-Za-z0-9_.~%-]{1,200})/?(?:[?#].*)?$")

    /**
     * Also true for Jam join links and for share links under them, since tokenOf returns their
     * slug.
     */
    fun isChannelLink(url: String?): Boolean = tokenOf(url) != null

    /** A bare token counts too. */
    fun validToken(token: String): Boolean = TOKEN.matches(token)

    /** The Jam slug of a join link, otherwise the token of a channel link, or null. */
    fun tokenOf(url: String?): String? {
        val trimmed = url?.trim() ?: return null
        // Join links are tried first. URL_J allows a trailing path, so a share link under a join
        // link also yields its slug here.
        return URL_J.matchEntire(trimmed)?.groupValues?.get(1)
            ?: URL.matchEntire(trimmed)?.groupValues?.get(1)
    }

    /**
     * The share target of a share link, recognized by shape alone. `null` means this is not a
     * share link; a target with an unknown kind letter still is one.
     */
    fun targetOf(url: String?): ShareTarget? {
        val trimmed = url?.trim() ?: return null
        // SUFFIX limits the kind letter to v, f, d or e. The id may still contain `%`, `.` or `~`.
        val m = SUFFIX.matchEntire(trimmed) ?: return null
        return ShareTarget(ShareKind.of(m.groupValues[1][0]), m.groupValues[2])
    }

    /** The share target of a VIEW Intent's URL, if any. */
    fun targetOf(intent: android.content.Intent?): ShareTarget? =
        if (intent?.action == android.content.Intent.ACTION_VIEW) targetOf(intent.dataString) else null

    /**
     * A run or folder link, either a direct media/review link or a share link under a Jam join
     * link, whose id is valid. The Jam slug is passed along when the link carries one.
     */
    fun videoOf(url: String?): JoinInput.Video? {
        val trimmed = url?.trim() ?: return null
        val direct = VIDEO.matchEntire(trimmed)
        // The direct pattern allows only `r` or `f`, so anything but `f` is a run.
        val target = if (direct != null) {
            ShareTarget(if (direct.groupValues[1] == "f") ShareKind.FOLDER else ShareKind.RUN, direct.groupValues[2])
        } else {
            targetOf(trimmed)
                ?.takeIf { it.kind == ShareKind.RUN || it.kind == ShareKind.FOLDER } ?: return null
        }
        // Folder ids are checked after decoding, and run ids as written. RUN_ID excludes `.`, `~`
        // and `%`, so a run id containing them is rejected.
        val ok = if (target.kind == ShareKind.FOLDER)
            target.decodedId()?.matches(FOLDER_ID) == true
        else target.id.matches(RUN_ID) && target.runKey() != null
        if (!ok) return null
        // Only share links under a join link match here, so direct media and review links always
        // get a null slug.
        val jam = URL_J.matchEntire(trimmed)?.groupValues?.get(1)
        return JoinInput.Video(target, jam)
    }

    private val RUN_ID = Regex("^[A-Za-z0-9_-]{4,700}$")
    /**
     * For example, "fld_" followed by 16 lowercase hex digits.
     */
    private val FOLDER_ID = Regex("^(cat|fld)_[0-9a-f]{16}$")

    /** The run or folder link of a VIEW Intent's URL, if any. */
    fun videoOf(intent: android.content.Intent?): JoinInput.Video? =
        if (intent?.action == android.content.Intent.ACTION_VIEW) videoOf(intent.dataString) else null

    /**
     * A share link: the invite URL with the target's kind letter and id appended. Pure string
     * splice; the id is used as given.
     */
    fun shareLink(inviteUrl: String, target: ShareTarget): String =
        "${inviteUrl.trimEnd('/')}/${target.kind.letter}/${target.id}"

    /**
     * Intents that are null or not VIEW give null.
     */
    fun tokenOf(intent: android.content.Intent?): String? =
        if (intent?.action == android.content.Intent.ACTION_VIEW) tokenOf(intent.dataString) else null

    /** A chooser for sharing the URL as plain text. */
    fun shareIntent(url: String, title: String): android.content.Intent =
        android.content.Intent.createChooser(
            android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_TEXT, url),
            title,
        )
}
