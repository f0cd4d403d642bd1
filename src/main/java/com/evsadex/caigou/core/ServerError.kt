/*
 * Exception for failed server calls; gone defaults to false.
 */
package com.evsadex.caigou.core

class ServerError(message: String, val gone: Boolean = false) : Exception(message)
