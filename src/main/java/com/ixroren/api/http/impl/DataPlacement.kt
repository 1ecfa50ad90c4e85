/*
 * Two choices for where request data sits, with no behaviour.
 */
package com.ixroren.api.http.impl

enum class DataPlacement {
    EmbeddedData,
    DataObject
}
