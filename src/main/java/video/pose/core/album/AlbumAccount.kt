package video.pose.core.album

/**
 * Constants for the account exchange.
 */
public object AlbumAccount {
    /**
     * Every use of the account exchange reads its name from this constant.
     */
    public const val EXCHANGE: String = "account"
}
