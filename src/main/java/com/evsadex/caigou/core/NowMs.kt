package com.evsadex.caigou.core

/** 当前毫秒时间戳 */
fun nowMs(): Double = System.currentTimeMillis().toDouble()
