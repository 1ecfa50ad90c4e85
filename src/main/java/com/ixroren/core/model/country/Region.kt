/*
 * Holds a location name paired with its state, compared by value.
 */
package com.ixroren.core.model.country

data class Region(val location: String,
                  val state: String)
