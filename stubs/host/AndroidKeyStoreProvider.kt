/*
 * Stand-in (host side) for the device's Android keystore: a JCA provider named "AndroidKeyStore"
 * that holds AES secret keys in memory for the life of the JVM, with the members the app calls:
 * KeyStore (load, getKey, containsAlias, aliases, deleteEntry, setEntry with a KeyProtection),
 * KeyGenerator "AES" initialised with a KeyGenParameterSpec, SecretKeyFactory "AES" answering
 * getKeySpec(key, KeyInfo) and the "AES/GCM/NoPadding" cipher for its keys. As on a device, its keys
 * are not exportable (getEncoded() is null). Tests and the start register it; main code never does.
 * Each Robolectric sandbox loads its own android classes, so they are reached by reflection only.
 */
package standin

import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Android keystore stand-in (in memory)") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
        put("SecretKeyFactory.AES", Factory::class.java.name)
        put("Cipher.AES/GCM/NoPadding", GcmCipher::class.java.name)
    }

    /** A key held by the stand-in: its material stays inside, its profile is what KeyInfo reports. */
    class DeviceKey internal constructor(
        val alias: String,
        internal val material: ByteArray,
        val purposes: Int,
        val blockModes: Array<String>,
        val paddings: Array<String>,
        val userAuthentication: Boolean,
        val created: Date = Date(),
    ) : SecretKey {
        override fun getAlgorithm() = "AES"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(synchronized(keys) { keys.keys.toList() })
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        /** An imported key becomes a device key with the KeyProtection's profile. */
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protection: KeyStore.ProtectionParameter?) {
            val key = (entry as? KeyStore.SecretKeyEntry)?.secretKey ?: throw java.security.KeyStoreException("secret keys only")
            val material = key.encoded ?: throw java.security.KeyStoreException("key material required")
            keys[alias] = deviceKey(alias, material, protection ?: throw java.security.KeyStoreException("KeyProtection required"))
        }

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Makes the key that a KeyGenParameterSpec describes and keeps it under the spec's alias. */
    class Generator : KeyGeneratorSpi() {
        private var spec: AlgorithmParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params; this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val alias = call<String>(spec, "getKeystoreAlias")
            val bits = call<Int>(spec, "getKeySize").takeIf { it > 0 } ?: 256
            val material = ByteArray(bits / 8).also { (random ?: SecureRandom()).nextBytes(it) }
            return deviceKey(alias, material, spec).also { keys[alias] = it }
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
    }

    /** Answers KeyInfo for its keys, built with the constructor of the caller's KeyInfo class. */
    class Factory : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey, keySpec: Class<*>): KeySpec {
            val device = key as? DeviceKey ?: throw java.security.spec.InvalidKeySpecException("not a keystore key")
            if (keySpec.name != "android.security.keystore.KeyInfo") throw java.security.spec.InvalidKeySpecException(keySpec.name)
            // alias, secure hardware, origin (generated), size, three validity dates, purposes,
            // encryption paddings, signature paddings, digests, block modes, user authentication,
            // then the authentication and hardware details, security level (software) and uses left.
            val constructor = keySpec.constructors.single { it.parameterCount == 23 }
            return constructor.newInstance(
                device.alias, false, 1, device.material.size * 8, null, null, null, device.purposes,
                device.paddings, emptyArray<String>(), emptyArray<String>(), device.blockModes, device.userAuthentication,
                0, 0, false, false, false, false, false, false, 0, -1,
            ) as KeySpec
        }

        override fun engineGenerateSecret(keySpec: KeySpec): SecretKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: SecretKey): SecretKey = throw UnsupportedOperationException()
    }

    /** AES/GCM over the JDK's own cipher, for keys of this store only. */
    class GcmCipher : CipherSpi() {
        private val cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE")

        private fun material(key: Key) = SecretKeySpec((key as? DeviceKey ?: throw InvalidKeyException("not a keystore key")).material, "AES")

        override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) = cipher.init(opmode, material(key), random)
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) =
            cipher.init(opmode, material(key), params, random)
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
            cipher.init(opmode, material(key), params, random)
        override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = cipher.updateAAD(src, offset, len)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int): ByteArray = cipher.update(input, offset, len) ?: ByteArray(0)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int, output: ByteArray, outputOffset: Int) =
            cipher.update(input, offset, len, output, outputOffset)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray = cipher.doFinal(input, offset, len)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray, outputOffset: Int) =
            cipher.doFinal(input, offset, len, output, outputOffset)
        override fun engineGetIV(): ByteArray? = cipher.iv
        override fun engineGetParameters(): AlgorithmParameters? = cipher.parameters
        override fun engineGetOutputSize(inputLen: Int) = cipher.getOutputSize(inputLen)
        override fun engineGetBlockSize() = 16
        override fun engineSetMode(mode: String) { if (!mode.equals("GCM", true)) throw java.security.NoSuchAlgorithmException(mode) }
        override fun engineSetPadding(padding: String) { if (!padding.equals("NoPadding", true)) throw javax.crypto.NoSuchPaddingException(padding) }
    }

    companion object {
        /** The keys of every registered instance, by alias, for the life of the JVM. */
        private val keys: MutableMap<String, DeviceKey> = Collections.synchronizedMap(LinkedHashMap())

        /** The profile (purposes, block modes, paddings, user authentication) read from a KeyGenParameterSpec or KeyProtection. */
        private fun deviceKey(alias: String, material: ByteArray, profile: Any) = DeviceKey(
            alias, material, call(profile, "getPurposes"), call(profile, "getBlockModes"),
            call(profile, "getEncryptionPaddings"), call(profile, "isUserAuthenticationRequired"),
        )

        @Suppress("UNCHECKED_CAST")
        private fun <T> call(target: Any, method: String): T = target.javaClass.getMethod(method).invoke(target) as T
    }
}
