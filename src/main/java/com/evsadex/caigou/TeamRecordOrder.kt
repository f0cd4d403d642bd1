/*
 * Sorts team records newest first, comparing each record's r.time in descending order.
 */
package com.evsadex.caigou

val byTimeDescending: Comparator<TeamRecord> = compareByDescending { it.r.time }
