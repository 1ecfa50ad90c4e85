/*
 * Declares a store of favorite ContactId values with list, add, delete and membership checks.
 */
package com.ixroren.service.db.mapper

import com.ixroren.core.model.type.ContactId

interface FavoritesMapper {
    fun getFavorites(): List<ContactId>
    fun addContactToFavorites(id: ContactId)
    fun deleteContactFromFavorites(id: ContactId)
    fun isFavoriteContact(id: ContactId): Boolean
}
