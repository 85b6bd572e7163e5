package video.pose.app.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import video.pose.app.AppGraph
import video.pose.app.account.AccountState
import video.pose.app.album.PhoneIdentity
import video.pose.app.ui.talk.TalkModel
import video.pose.app.ui.talk.persons

class HomeModel(graph: AppGraph, scope: CoroutineScope) {

    /**
     * Members and persons come from chat, published and browsers from phones; the constructor
     * interleaves them.
     */
    private data class HomeInputs(
        val identities: Map<String, PhoneIdentity>,
        val account: AccountState,
        val members: Set<String>,
        val published: Map<String, String>,
        val persons: Map<String, String>,
        val browsers: Set<String>,
        val batteries: Map<String, Int?>,
    )

    val state: StateFlow<HomeState> = run {
        val view = graph.view
        /**
         * When the rider changes, flatMapLatest drops the old view; a null rider emits null so
         * combine, which waits for every source's first value, is not held back.
         */
        val rider = graph.rider.flatMapLatest { it?.view ?: flowOf(null) }
        val peers = graph.pairing.flatMapLatest { it?.peers ?: flowOf(emptyMap()) }
        val pending = graph.pairing.flatMapLatest { it?.pending ?: flowOf(false) }
        val identities = graph.albumPhoneIdentities
        val account = graph.account.state
        // Device ids of the talk members, paired with their person names.
        val chat = graph.chat.flatMapLatest { control ->
            control?.talk?.model ?: flowOf(TalkModel())
        }
            .map { model -> model.members.map { it.device }.toSet() to model.members.persons() }
            .distinctUntilChanged()
        // Titles of the published phones, paired with the ids of those that are browsers.
        val phones = graph.phoneDirectory.phones
            .map { known ->
                known.mapNotNull { (uid, item) -> item.title?.let { uid to it } }.toMap() to
                    known.filterValues { it.browser }.keys
            }
            .distinctUntilChanged()
        // Each paired camera's battery, from its last activity sample while that is current (ActivityPoller).
        val batteries = graph.rider.flatMapLatest { r ->
            r?.activitySamples?.map { samples ->
                samples.filterValues { it.current(r.bindings.clock.riderNow().elapsedMs) }.mapValues { it.value.percent }
            } ?: flowOf(emptyMap())
        }
        /**
         * kotlinx combine has typed overloads only up to five flows, so these five are bundled
         * into HomeInputs to let the outer combine take all ten sources.
         */
        val inputs = combine(
            identities,
            account,
            chat,
            phones,
            batteries,
        ) { identities, account, chat, phones, batteries ->
            HomeInputs(identities, account, chat.first, phones.first, chat.second, phones.second, batteries)
        }
        /**
         * Collectors see HomeState() until every source has emitted; upstream stays collected 5 s
         * after the last subscriber leaves.
         */
        combine(
            view,
            rider,
            peers,
            pending,
            inputs,
        ) { view, rider, peers, pending, inputs ->
            val pairings = (inputs.account as? AccountState.Bound)?.pairings?.map { it.peer }?.toSet() ?: emptySet()
            // Only a Bound account yields pairing peers; any other state gives an empty set.
            homeState(view, rider, peers, pending, inputs.identities, pairings, inputs.members, inputs.published, inputs.persons, inputs.browsers, inputs.batteries)
        }
            .stateIn(scope, SharingStarted.WhileSubscribed(5_000), HomeState())
    }
}
