/*
 * Wraps a Fmt so it can be passed wherever a (Double) -> String function is expected, forwarding
 * each value to its p method.
 */
package com.evsadex.caigou.ui

import com.evsadex.caigou.core.Fmt

private class FormatPriceFunction(val receiver: Fmt) : (Double) -> String {
    override fun invoke(value: Double) = receiver.p(value)
}
