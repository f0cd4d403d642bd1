package com.evsadex.caigou

import com.evsadex.caigou.core.Crypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 由组队码派生密钥(同一组队码得到相同密钥) */
suspend fun codeKey(code: String): ByteArray = withContext(Dispatchers.Default) { Crypto.pbkdf2(code, "icmark-team-key-v1") }
