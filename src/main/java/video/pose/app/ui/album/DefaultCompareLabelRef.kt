/*
 * Shared function object that labels a source via defaultCompareLabel.
 */
package video.pose.app.ui.album

private object DefaultCompareLabelRef : (CompareSource) -> String {
    override fun invoke(source: CompareSource): String = defaultCompareLabel(source)
}
