package video.pose.app.ui.media

import video.pose.app.ui.t

/** A hit field's kind glyph and the plain word shown beside it. */
internal fun kindWords(field: String): Pair<MediaKindGlyph, String> = when (field) {
    "voiceover", "voice" -> MediaKindGlyph.VOICE to t("Voiceover", "配音")
    "mark" -> MediaKindGlyph.MARK to t("Mark", "标记")
    "doc", "docs", "summary" -> MediaKindGlyph.DOC to t("Summary", "摘要")
    "caption", "captions", "transcript" -> MediaKindGlyph.CAPTIONS to t("Captions", "字幕")
    "note" -> MediaKindGlyph.NOTE to t("Note", "备注")
    else -> MediaKindGlyph.TITLE to t("Title", "标题")
}

/** The filters that narrow the search, but the scope, in words joined by " · "; null when none does. */
internal fun narrowedValue(f: MediaFilters): String? = listOfNotNull(
    t("Favorites", "收藏").takeIf { f.favorites },
    f.person?.name,
    filterDateLabel(f),
    f.folder?.name,
    when (val type = f.type) {
        is MediaTypeChoice.Kind -> kindWords(type.field).second
        is MediaTypeChoice.Item -> type.wire
        null -> null
    },
).takeIf { it.isNotEmpty() }?.joinToString(" · ")
