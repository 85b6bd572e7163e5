/*
 * Exposes PhoneRow's id as a singleton property reference; get casts the receiver to PhoneRow.
 */
package video.pose.app.ui.home

import kotlin.jvm.internal.PropertyReference1Impl

internal object PhoneRowIdGetter : PropertyReference1Impl(
    PhoneRow::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as PhoneRow).id

}
