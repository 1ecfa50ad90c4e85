/*
 * Exception that carries a MessagingUnavailableReason for the code that catches it.
 */
package com.ixroren.service.exception

import com.ixroren.ui.messages.MessagingUnavailableReason

class MessagingUnavailableException(val reason: MessagingUnavailableReason) : Exception()
