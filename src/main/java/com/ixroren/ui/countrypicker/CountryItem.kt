/*
 * Wraps a Country for the pinned list: select supplies the name used for alphabetic grouping, and
 * contains decides search matches.
 */
package com.ixroren.ui.countrypicker

import com.gvillani.pinnedlist.GroupListWrapper
import com.ixroren.core.model.country.Country

class CountryItem(
        val country: Country
) : GroupListWrapper.Selector {
    val name: String
        get() = country.name
    val iso: String
        get() = country.ISO.rawValue
    val code: String
        get() = country.code.toString()
    val id: String
        get() = country.id.rawString

    override fun select(): String {
        return name
    }

    /**
     * Name and ISO match case-insensitively anywhere in the text; the dialing code matches only as
     * a prefix.
     */
    fun contains(constraint: String) =
            nameContains(constraint)
                    || isoContains(constraint)
                    || codeContains(constraint)

    /**
     * The query is first given a leading '+', e.g. "1" becomes "+1" while "+1" stays as is, then
     * compared against the start of code.
     */
    private fun codeContains(constraint: String) = code.startsWith(formatCode(constraint))

    private fun nameContains(constraint: String) = name
            .toLowerCase()
            .contains(constraint.toLowerCase())

    private fun isoContains(constraint: String) = iso
            .toLowerCase()
            .contains(constraint.toLowerCase())

    companion object {
        fun formatCode(code: String) = if (!code.startsWith("+")) "+$code" else code
    }
}
