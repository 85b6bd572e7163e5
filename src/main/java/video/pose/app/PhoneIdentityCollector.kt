/*
 * Mirrors each emitted identity map into the graph's phone identity state.
 */
package video.pose.app

internal class PhoneIdentityCollector(private val graph: AppGraph) :
    kotlinx.coroutines.flow.FlowCollector<Map<String, video.pose.app.album.PhoneIdentity>> {
    override suspend fun emit(value: Map<String, video.pose.app.album.PhoneIdentity>) {
        // Replaces the previous map whole.
        graph._albumPhoneIdentities.value = value
    }
}
