/*
 * Registers an in-memory JCA provider under the name AndroidKeyStore for Robolectric runs. Code
 * asking for that keystore, or for AES key generation through it, then gets working objects. Gen
 * reads the alias from the parameter spec, makes a 256-bit AES key with SunJCE and files it in the
 * shared keys map. Store serves, lists and deletes entries from that same map. Certificates and
 * byte-array keys are refused or absent, and store/load do nothing, so keys live only as long as
 * the JVM.
 */
package com.evsadex.caigou

import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Tests only: Robolectric has no "AndroidKeyStore" provider, so this small JCA provider stands in for
 * the platform's. Keys live in memory; registered before each test's Application is created
 * (META-INF/services).
 */
class TestKeyStore : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // The check keeps repeated setup from adding the provider twice. Nothing here clears keys,
        // so keys made in one test remain for later ones.
        if (Security.getProvider(NAME) == null) Security.addProvider(Prov())
    }

    class Prov : Provider(NAME, "1.0", "in-memory AndroidKeyStore for tests") {
        init {
            // Only two services are registered, the keystore type and AES key generation; every
            // other algorithm is looked up in other providers.
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", Gen::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, p: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * No creation date is kept, so any present alias reports the current time.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        /**
         * Only secret keys can be stored; any other Key fails the cast with a ClassCastException.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * toList snapshots the aliases, so later changes to the map do not affect the enumeration.
         */
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    /** AES key generator taking a KeyGenParameterSpec: the key is stored under its alias. */
    class Gen : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(spec: AlgorithmParameterSpec, random: SecureRandom?) {
            // The alias comes from the spec's getKeystoreAlias method by reflection; a spec
            // without that method throws NoSuchMethodException.
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
        }
        override fun engineGenerateKey(): SecretKey {
            // Naming SunJCE keeps this lookup from resolving to this provider's own Gen.
            val k = KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey()
            keys[alias] = k
            return k
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        val keys = ConcurrentHashMap<String, SecretKey>()
    }
}
