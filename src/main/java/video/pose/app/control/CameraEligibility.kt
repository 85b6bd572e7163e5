package video.pose.app.control

import video.pose.app.ui.home.Link
import video.pose.core.control.AuthorityFacts
import video.pose.core.control.CameraAuthorityPolicy

// Camera eligibility predicates over one render row's inputs.
object CameraEligibility {
    // Default for the stageE switch of the predicates below.
    const val STAGE_E_DISPLAY = false

    // Link categories that count as a durable pairing.
    val PAIRED_LINKS = setOf(Link.SELF, Link.LOCAL, Link.PAIRED, Link.ACCOUNT)

    // A row that does not allow this device is never eligible unless it is the self row. Without
    // stageE, eligibility is trust plus a paired link. With stageE, a paired row also needs the
    // self link or a published camera verdict that is not false (a missing verdict passes), and a
    // non-self row may instead qualify through group eligibility.
    fun cameraEligible(row: CameraEligibilityInput, stageE: Boolean = STAGE_E_DISPLAY): Boolean {
        // A false allowsMe excludes only non-self rows. The self row still goes on to the checks
        // below.
        if (!row.allowsMe && row.link != Link.SELF) return false
        // A null link is never in PAIRED_LINKS, so a row without a link is never durably linked.
        val durablyLinked = row.locallyTrusted && row.link in PAIRED_LINKS
        // Without stageE, groupEligible and publishedCameraOk are ignored.
        if (!stageE) return durablyLinked
        val self = row.link == Link.SELF
        // Example: a trusted LOCAL row with a published verdict of false fails the first clause,
        // but passes if groupEligible is true. The self row ignores its published verdict but can
        // never qualify through the group.
        return (durablyLinked && (self || row.publishedCameraOk != false)) ||
            (!self && row.groupEligible)
    }

    // Ids of the rows that pass cameraEligible, in input order and without duplicates.
    fun eligibleIds(rows: List<CameraEligibilityInput>, stageE: Boolean = STAGE_E_DISPLAY): Set<String> =
        rows.filter { cameraEligible(it, stageE) }.mapTo(LinkedHashSet()) { it.id }

    // Group eligibility from the authority facts; false when no facts are known.
    fun groupEligible(facts: AuthorityFacts?, group: String?, device: String): Boolean =
        facts != null && CameraAuthorityPolicy.groupCameraEligible(facts, group, device)

    // Builds a row from the authority facts; without facts the published verdict stays null.
    fun input(
        device: String,
        locallyTrusted: Boolean,
        link: Link?,
        facts: AuthorityFacts?,
        group: String?,
        allowsMe: Boolean = true,
    ): CameraEligibilityInput = CameraEligibilityInput(
        id = device,
        locallyTrusted = locallyTrusted,
        link = link,
        groupEligible = groupEligible(facts, group, device),
        publishedCameraOk = facts?.publishedCameraOk(device),
        allowsMe = allowsMe,
    )
}
