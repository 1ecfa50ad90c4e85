package com.ixroren.api.http.impl

/**
 * Where request data is placed; DataObject and EmbeddedData name the two placements.
 */
internal enum class DataPlacement {
    EmbeddedData,
    DataObject
}
