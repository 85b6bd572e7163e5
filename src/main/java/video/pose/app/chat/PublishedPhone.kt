package video.pose.app.chat

/**
 * The published identity of a phone: its own name, its device model and the
 * person using it.
 */
data class PublishedPhone(
    val phoneName: String? = null,
    val model: String? = null,
    val personName: String? = null,
) {
    /** The phone's own name, else its device model. */
    val title: String?
        get() = phoneName?.trim()?.takeIf { it.isNotEmpty() }
            ?: model?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * True when the model names a browser, such as "Chrome on Ubuntu", rather
     * than a phone.
     */
    val browser: Boolean
        get() = model != null && BROWSER_MODEL.containsMatchIn(model.trim())

    /**
     * The start anchor and the need for " on " or the end keep "Edgewood" or "Safari Pro" from
     * counting. Matching is case-sensitive.
     */
    private companion object {
        /** A browser name alone, or followed by " on " and what it runs on. */
        val BROWSER_MODEL = Regex("^(Chrome|Safari|Firefox|Edge|Browser)( on |$)")
    }
}
