package video.pose.app.pairing

import kotlin.jvm.internal.Ref

import video.pose.app.media.originals.OriginalsMount

// A credencial é lida no momento do fetch (lazy). Memória sem Origin ou
// credencial ausente/em branco → sem fetch (null).
internal class ProductionPairingOwnerFromMountMembershipFetch(
    private val mount: OriginalsMount,
    private val credential: () -> String,
    private val pairingsRef: Ref.ObjectRef<HttpMembershipOffers?>,
) : MembershipOffersFetch {
    override suspend fun fetch(): PairingsAnswer? {
        // Checked first, so the credential provider is never called without an origin.
        if (mount.record.origin == null) return null
        // Whitespace-only credentials such as " " are also rejected.
        if (credential().isNullOrBlank()) return null
        return ProductionPairingOwner.`fromMount$pairingsAdapter`(mount, pairingsRef, credential).fetch()
    }
}
