package com.ixroren.utils

/**
 * Seeded from the clock, so two instances created in the same millisecond give the same sequence;
 * this is not a secure random source.
 */
object Random : java.util.Random(System.currentTimeMillis()) {

    var lowerAlphas: String = "abcdefghijklmnopqrstuvwxyz"
        private set
    var upperAlphas: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        private set
    var numbers: String = "0123456789"
        private set
    var ascii: String = "$lowerAlphas$upperAlphas$numbers"
        private set
    var hex: String = "$numbers" + "abcdef"
        private set


    fun nextAsciiString(length: Int): String = nextString(length, ascii)
    fun nextHexString(length: Int): String = nextString(length, hex)

    /**
     *  Create a random string using the given alphabet.
     *  @param  length  Number of characters.
     *  @param  alphabet    String providing the set of characters.
     *  @return A string of the requested length using characters from the alphabet.
     */
    fun nextString(length: Int, alphabet: String): String {

        val alphabetSize = alphabet.length
        val builder = StringBuilder(length)
        for (i in 0 until length)
            // nextInt throws for an empty alphabet when length is above zero; a length of zero or
            // less gives an empty string.
            builder.append(alphabet[this.nextInt(alphabetSize)])
        return builder.toString()
    }

}
