/*
 * Holds a lambda that ignores its argument and always returns null.
 */
package com.evsadex.caigou.ui

private val NullInviteKey: (Any?) -> Any? = { null }
