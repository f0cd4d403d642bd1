/*
 * Thin wrapper that lets SectionTitle be called as a lazy list item.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SectionTitleItem(
    title: String,
) {
    SectionTitle(title)
}
