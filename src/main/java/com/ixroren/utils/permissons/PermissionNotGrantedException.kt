/*
 * Exception with no message, cause or fields of its own.
 */
package com.ixroren.utils.permissons

class PermissionNotGrantedException : Exception()
