/*
 * A fact record: id and text required, kind and subject optional.
 */
package video.pose.app.summary

data class ActionFact(
    val id: String,
    val text: String,
    val kind: String? = null,
    val subject: String? = null,
)
