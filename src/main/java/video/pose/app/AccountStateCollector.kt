package video.pose.app

import kotlinx.coroutines.flow.FlowCollector

import video.pose.app.account.AccountState
import video.pose.app.pairing.ProductionPairingSurface

/**
 * On every account state: kicks the membership offers, pokes the pairing
 * surface, notifies the camera access cache and kicks its refresher.
 */
internal class AccountStateCollector(
    private val graph: AppGraph,
    private val surface: ProductionPairingSurface,
) : FlowCollector<AccountState> {

    /**
     * Null graph members are skipped through safe calls, and only the surface is poked on every
     * state.
     */
    override suspend fun emit(value: AccountState) {
        graph.pairingOwner?.membershipOffers?.kick()
        surface.poke()
        graph.accessCache?.accountChanged()
        graph.accessRefresher?.kick()
    }
}
