/*
 * Declares how the library's secret key is obtained: existing returns a key or null, while create
 * always returns one. Together they allow a lookup followed by creation.
 */
package biz.alvavan.universalplayer.media.library

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

interface LibraryIdentityKeys {
    @Throws(LibraryStorageFailure::class, IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun existing(): SecretKey?
    @Throws(LibraryStorageFailure::class, IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun create(): SecretKey
}
