/*
 * Holds the recipients, the subject, plain and HTML bodies, and an optional attachment for one
 * email intent.
 */
package com.ixroren.utils.intent.email

import java.io.File

class EmailContent(
    val to: Collection<String>,
    val bcc: Collection<String> = emptySet(),
    val subject: String? = null,
    val body: CharSequence? = null,
    val htmlBody: String? = null,
    val attachment: File? = null
)
