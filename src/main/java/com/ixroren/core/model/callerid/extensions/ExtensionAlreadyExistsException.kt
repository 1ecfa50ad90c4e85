/*
 * Exception for a duplicate extension; holds it and puts its raw value in the message.
 */
package com.ixroren.core.model.callerid.extensions

import com.ixroren.api.type.Extension

class ExtensionAlreadyExistsException(val extension: Extension) : Exception("Extension ${extension.raw} already exists")
