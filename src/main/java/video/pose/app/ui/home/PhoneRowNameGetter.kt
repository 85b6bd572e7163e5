/*
 * Exposes PhoneRow's name as a singleton property reference; get casts its receiver to PhoneRow.
 */
package video.pose.app.ui.home

import kotlin.jvm.internal.PropertyReference1Impl

internal object PhoneRowNameGetter : PropertyReference1Impl(
    PhoneRow::class.java,
    "name",
    "getName()Ljava/lang/String;",
    0
) {
    override fun get(receiver: Any?): Any? = (receiver as PhoneRow).name

}
