/*
 * Orders records newest first: the arguments to compareValues are swapped, so time 5 sorts before
 * time 3.
 */
package com.evsadex.caigou.ui

import com.evsadex.caigou.core.Record

class RecordTimeDescendingComparator : Comparator<Record> {
    override fun compare(o1: Record, o2: Record): Int = compareValues(o2.time, o1.time)
}
