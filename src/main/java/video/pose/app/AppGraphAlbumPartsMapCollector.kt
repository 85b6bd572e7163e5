/*
 * Converts each incoming snapshot into a SpeechPrincipal paired with the snapshot's identityEpoch
 * and emits the result downstream.
 */
package video.pose.app

import kotlinx.coroutines.flow.FlowCollector
import video.pose.app.account.AccountSession
import video.pose.app.speech.SpeechPrincipal

class AppGraphAlbumPartsMapCollector(
    private val downstream: FlowCollector<Pair<SpeechPrincipal, Long>?>,
) : FlowCollector<AccountSession.AuthenticatedPrincipalSnapshot?> {
    override suspend fun emit(value: AccountSession.AuthenticatedPrincipalSnapshot?) {
        // A null snapshot is forwarded as null, not dropped. deviceId, accountId and
        // bindingVersion of the principal are passed to SpeechPrincipal in that order.
        downstream.emit(value?.let { SpeechPrincipal(it.principal.deviceId, it.principal.accountId, it.principal.bindingVersion) to it.identityEpoch })
    }
}
