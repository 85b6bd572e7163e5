/*
 * Sorts membership lists by ascending ticket; equal tickets compare as equal.
 */
package video.pose.app.control

/** Orders membership lists by ticket. */
internal object CameraAuthorityTicketOrder : Comparator<CameraAuthority.MembershipList> {
    override fun compare(
        a: CameraAuthority.MembershipList,
        b: CameraAuthority.MembershipList,
    ): Int = compareValues(a.ticket, b.ticket)
}
