/*
 * Call routes, each with the label reported as an analytics property value.
 */
package com.ixroren.android.tracking

enum class CallVia(override val value: String): Property.StringValue {

    LocalNumber("Local Number"),
    Internet("Internet")

}
