/*
 * Splits one display-name string into first, last and optional middle parts. get returns null for
 * an empty string and otherwise picks a parser by whether a comma appears. Names with a comma are
 * read as last name first, and all other names are split on spaces. The constructor is private, so
 * instances come only through get.
 */
package com.ixroren.core.model.contact

class ContactName private constructor(val first: String, val last: String, val middle: String?) {
    companion object {
        fun get(name: String): ContactName? {
            if (name == "") {
                return null
            }
            val firstCommaIndex: Int = name.indexOf(",")
            if (firstCommaIndex >= 0) {
                return parseCommaSeparatedPattern(name, firstCommaIndex)
            } else {
                return parseRegularName(name)
            }
        }

        private fun parseCommaSeparatedPattern(name: String, commaPosition: Int): ContactName {
            val last = name.substring(0, commaPosition).trim()
            var first = ""
            var middle: String? = null

            // A trailing comma, as in "Smith,", leaves first empty and middle null.
            if (commaPosition != name.length - 1) {
                val secondName = name.substring(commaPosition + 1).trim()
                val firstSpaceInSecondName = secondName.indexOf(" ")
                if (firstSpaceInSecondName >= 0) {
                    first = secondName.substring(0, firstSpaceInSecondName).trim()
                    // Everything after the first space becomes middle, e.g. "Smith, John Paul Jr"
                    // gives first "John" and middle "Paul Jr".
                    middle = secondName.substring(firstSpaceInSecondName).trim()
                } else {
                    first = secondName
                }
            }

            return ContactName(first, last, middle)
        }

        private fun parseRegularName(name: String): ContactName {
            var first = name
            var last = ""
            var middle: String? = null

            val firstSpaceInName = name.indexOf(" ")

            // Without a space, the whole string becomes first and last stays empty.
            if (firstSpaceInName >= 0) {
                first = name.substring(0, firstSpaceInName).trim()
                last = name.substring(firstSpaceInName).trim()
                val secondSpaceInLast = last.indexOf(" ")
                // "John Paul Smith" gives first John, middle Paul and last Smith, while "John
                // Smith" keeps last Smith with a null middle.
                if (secondSpaceInLast >= 0) {
                    middle = last.substring(0, secondSpaceInLast).trim()
                    last = last.substring(secondSpaceInLast).trim()
                }
            }
            return ContactName(first, last, middle)
        }
    }
}
