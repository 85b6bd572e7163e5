/*
 * Pairs one share offer with a list of share items.
 */
package video.pose.app.ui.album

import video.pose.app.album.AlbumShareItem
import video.pose.app.album.AlbumShareOffer

class ClipOwnLocalPrepared(val offer: AlbumShareOffer, val items: List<AlbumShareItem>)
