package video.pose.app.account

/** 账户配对邀请及其二维码内容。 */
data class AccountPairingOffer(val peer: String, val exchangeId: String, val host: Boolean, val qr: String)
