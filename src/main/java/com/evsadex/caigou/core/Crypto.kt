/*
 * Derives 256-bit keys with PBKDF2-HMAC-SHA256 and seals byte or JSON payloads with AES-GCM into a
 * two-part base64url token of the form "iv.ciphertext+tag". Decryption with dec needs the same key
 * that enc used. dec throws ServerError on a malformed token, and the cipher throws when the tag
 * does not verify. decJson turns every such failure into null. SHA-256 helpers give hex digests
 * and a 20-character short hash.
 */
package com.evsadex.caigou.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonElement

/** AES-GCM + PBKDF2-SHA256 */
object Crypto {
    /**
     * One shared SecureRandom supplies every IV and every random buffer.
     */
    private val rnd = SecureRandom()

    /** PBKDF2-HMAC-SHA256，盐按 UTF-8 编码，输出 256 位 */
    fun pbkdf2(pass: String, salt: String, iter: Int = 150_000): ByteArray {
        // The 256 passed to PBEKeySpec is the key length in bits, so the result is 32 bytes, which
        // suits AES-256.
        val spec = PBEKeySpec(pass.toCharArray(), salt.toByteArray(Charsets.UTF_8), iter, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }
    /** 口令字节按 UTF-8 解码后派生，输出 256 位 */
    fun pbkdf2(pass: ByteArray, salt: ByteArray, iter: Int): ByteArray {
        // Unlike the String overload, this one uses the salt bytes as given and has no default
        // iteration count.
        val spec = PBEKeySpec(String(pass, Charsets.UTF_8).toCharArray(), salt, iter, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rnd.nextBytes(it) }

    fun b64u(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /**
     * Padding is stripped first, so padded and unpadded input both decode, and any decode error
     * yields null instead of throwing.
     */
    fun unb64u(s: String): ByteArray? = try { Base64.getUrlDecoder().decode(s.trimEnd('=')) } catch (e: Exception) { null }

    /** 格式=base64url(iv)+"."+base64url(ct+tag) */
    fun enc(key: ByteArray, plain: ByteArray): String {
        // Each call draws a fresh 12-byte IV; GCM must not reuse an IV under the same key.
        val iv = randomBytes(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return b64u(iv) + "." + b64u(c.doFinal(plain))
    }
    fun dec(key: ByteArray, s: String): ByteArray {
        val p = s.split("."); if (p.size != 2) throw ServerError("格式错误")
        val iv = unb64u(p[0]) ?: throw ServerError("格式错误")
        val ct = unb64u(p[1]) ?: throw ServerError("格式错误")
        // 16 bytes is the 128-bit GCM tag, so anything shorter cannot even hold the tag.
        if (ct.size < 16) throw ServerError("格式错误")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // doFinal checks the tag and throws AEADBadTagException if the key, IV or data do not
        // match.
        return c.doFinal(ct)
    }
    // JSON 元素的加密/解密；解密或解析失败时返回 null
    fun encJson(key: ByteArray, v: JsonElement) = enc(key, v.toString().toByteArray(Charsets.UTF_8))
    /**
     * Catching Exception covers both ServerError from dec and cipher failures, while Js.parse
     * returns null on its own for bad JSON.
     */
    fun decJson(key: ByteArray, s: String): JsonElement? = try {
        Js.parse(String(dec(key, s), Charsets.UTF_8))
    } catch (e: Exception) { null }

    /** SHA-256 hex */
    fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    /**
     * The digest is 64 lowercase hex characters, so shortHash keeps the first 20 of them, or 80
     * bits.
     */
    fun sha256Hex(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    /** 短哈希：取 hex 前 20 位 */
    fun shortHash(s: String): String = sha256Hex(s).take(20)
}
