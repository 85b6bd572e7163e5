/*
 * Lists the kinds of row the doc column can show, each carrying only the data that row needs;
 * being sealed, a when over a row must handle every kind.
 */
package video.pose.app.ui.album

import video.pose.app.captions.VideoDocShownLine

/** One row of the doc column. */
private sealed interface DocRow {
    data class Hero(val ms: Long) : DocRow
    data class Summary(val summary: String, val tr: String?) : DocRow
    data class Title(val title: String, val tr: String?) : DocRow
    data class Label(val text: String) : DocRow
    data class Point(val line: VideoDocShownLine) : DocRow
    data class Paragraph(val index: Int, val line: VideoDocShownLine) : DocRow
    data class Notice(val text: String) : DocRow
    data object Translating : DocRow
    data class Offer(val offer: DocOffer) : DocRow
}
