package video.pose.core.target

/**
 * Decides from the filtering state of the sessions referencing a video
 * source whether its original bytes are still needed.
 *
 * [canSuppressOriginals] is the complement of [requiresOriginals] for a
 * non-empty list of references.
 */
object TargetSourceDemand {

    /**
     * Whether any session still needs the ORIGINAL bytes of its video
     * sources, i.e. whether any reference is not filtered-only.
     */
    fun requiresOriginals(references: List<TargetSourceReference>): Boolean =
        references.any { !it.filteredOnly }

    /**
     * Whether every session still holding this source holds only a filtered
     * result, so input may be suppressed.
     *
     * The empty list is NOT [canSuppressOriginals].
     */
    fun canSuppressOriginals(references: List<TargetSourceReference>): Boolean =
        references.isNotEmpty() && references.all { it.filteredOnly }

    /**
     * Whether any session still references the source.
     */
    fun isHeld(references: List<TargetSourceReference>): Boolean = references.isNotEmpty()
}
