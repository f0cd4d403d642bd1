package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Same as SectionTitleItem; both only forward to SectionTitle.
 */
@Composable
internal fun LazyItemScope.SectionTitleItem2(
    title: String,
) {
    SectionTitle(title)
}
