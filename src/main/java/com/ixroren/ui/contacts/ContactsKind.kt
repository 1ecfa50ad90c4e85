/*
 * Ties each contacts kind to a fixed position; byPosition throws NoSuchElementException for any
 * position other than 0, 1 or 2.
 */
package com.ixroren.ui.contacts

enum class ContactsKind(val position: Int) {
    All(position = 0),
    KekuUsers(position = 1),
    Favourites(position = 2);

    companion object {
        fun byPosition(position: Int) = values().first { it.position == position }
    }
}
