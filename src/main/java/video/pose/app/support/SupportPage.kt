/*
 * Carries one fetched page of support turns, account flags and paging cursor.
 */
package video.pose.app.support

data class SupportPage(
        val enabled: Boolean,
        val signedIn: Boolean,
        val hasEmail: Boolean,
        val turns: List<SupportTurn>,
        val next: String?,
)
