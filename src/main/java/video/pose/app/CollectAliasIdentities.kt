/*
 * Forwards every alias identity map into the graph until the flow completes.
 */
package video.pose.app

internal suspend fun AppGraph.collectAliasIdentities(aliases: video.pose.app.album.AlbumAliases) {
    aliases.identities.collect(PhoneIdentityCollector(this))
}
