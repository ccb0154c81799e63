@file:JvmName("ProviderVault")

package app.vault

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.Locale
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Alias of the AES key that encrypts the provider secrets in the `garsatix_secure_vault` preferences. */
private const val VAULT_KEY_ALIAS = "garsatix_provider_vault"

private const val ANDROID_KEY_STORE = "AndroidKeyStore"

/**
 * The preference key suffix for a provider id, e.g. " My Key " -> "my-key". Must stay identical to the
 * inline rule of removeProviderSecret.
 */
fun normalizeProviderId(id: String): String =
    id.trim().lowercase(Locale.ROOT).replace(Pattern.compile("[^a-z0-9_.-]").toRegex(), "-")

/**
 * The vault's AES-256 key from the Android Keystore, created on first use for GCM without padding. The
 * keystore requires a random IV, so every encryption gets a fresh one.
 */
fun vaultSecretKey(): SecretKey {
    val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
    keyStore.load(null)
    (keyStore.getKey(VAULT_KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
    generator.init(
        KeyGenParameterSpec.Builder(VAULT_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256)
            .build()
    )
    return generator.generateKey()
}

/**
 * Decrypts a stored value "<iv>:<ciphertext>" (both Base64 without line wraps) with the vault key.
 * Throws when the value is malformed or does not decrypt.
 */
fun String.decryptFromVault(): String {
    val parts = split(":")
    require(parts.size == 2) { "Stored secret is not <iv>:<ciphertext>" }
    val iv = Base64.decode(parts[0], Base64.NO_WRAP)
    val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, vaultSecretKey(), GCMParameterSpec(128, iv))
    return String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
}
