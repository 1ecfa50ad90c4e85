package com.ixroren.ui.countrypicker

import com.gvillani.pinnedlist.GroupListWrapper

/**
 * Builds the grouped country lists of the picker.
 */
object GroupListWrapperFactory {
    /**
     * Title of the group of preferred countries shown above the alphabetic groups.
     */
    private const val preferredGroupTitle = "★"

    fun createAlphabeticListWrapper(list: List<CountryItem>): GroupListWrapper =
            GroupListWrapper().apply { addAlphabeticGroups(list) }

    fun createAlphabeticListWithPreferredGroup(list: List<CountryItem>, preferred: List<CountryItem>): GroupListWrapper =
            GroupListWrapper().apply {
                // Added first, so the preferred countries, titled with a star rather than a
                // letter, come before the alphabetic groups.
                addGroup(preferredGroupTitle, preferred)
                addAlphabeticGroups(list)
            }
}
