/*
 * Adds a strong-biometric unlock on top of the passcode input screen. On each resume, if mode is
 * 2, touch ID is enabled and the device reports strong biometrics ready, it builds an AES/CBC
 * cipher tied to a newly generated keystore key that needs user authentication, then shows a
 * prompt that carries that cipher. The callback clears the showing flag on error or success. On
 * success it checks that the returned cipher is the one it created and that it can still encrypt,
 * then either opens passcode settings (mode 3) or reports the passcode as passed, and finishes the
 * activity in both cases.
 */
package com.lanmetro.base.wrapper.fingerprint

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.lanmetro.base.wrapper.R
import com.lanmetro.debugtools.DebugLog
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class QBW_BiometricFragment : QBW_PasscodeInputFragment() {
    private val ANDROID_KEYSTORE_NAME = "AndroidKeyStore"
    private var cipher: Cipher? = null
    private var biometricPrompt: BiometricPrompt? = null
    private val BIOMETRIC_KEY_STORE_ALIAS = "default_key"
    /**
     * Set once a prompt is shown and cleared by the error and success callbacks;
     * attemptBiometricAuth returns early while it is set, so repeated resumes do not stack
     * prompts.
     */
    private var biometicIsShow =false

    override fun onResume() {
        super.onResume()
        if(canShowBiometricPrompt())
            attemptBiometricAuth()
    }

    private fun canShowBiometricPrompt(): Boolean {
        // Any mode other than 2, or touch ID turned off, returns false without asking
        // BiometricManager.
        return if (mode == 2 && enableTouchId) {
            isStrongBiometricAvailable(mActivity)
        } else
            false
    }

    private fun attemptBiometricAuth() {
        try {
            if(biometicIsShow)
                return
            // Null when the fragment has no context; then no prompt is built and the flag stays
            // clear.
            val mainExecutor = context?.let { ContextCompat.getMainExecutor(it) }
            val authenticationCallback = authenticationCallback
            cipher = getCipher()
            // Reading the key generates a new one under the same alias, replacing the previous
            // key; if init throws, the catch below logs it and no prompt appears.
            cipher?.init(Cipher.ENCRYPT_MODE, strongBiometricAuthenticationKey)
            DebugLog.log("attemptBiometricAuth cipher : $cipher")
            // Both strings are used as format patterns filled with mAppName.
            val title = String.format(getString(R.string.ublock_app), mAppName)
            val message = String.format(getString(R.string.authenticate_to_access), mAppName)
            val promptInfo =
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setDescription(message)
                    .setNegativeButtonText(getString(android.R.string.cancel))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build()
            if (mainExecutor != null) {
                biometricPrompt = BiometricPrompt(this,
                    mainExecutor, authenticationCallback)
                // The CryptoObject binds the prompt to this cipher, so a successful authentication
                // unlocks it for use.
                biometricPrompt?.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher!!))
                biometicIsShow = true

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Key spec for the one alias: encrypt and decrypt with CBC and PKCS7, usable only after user
     * authentication, and invalidated when new biometrics are enrolled.
     */
    private val biometricKeyGenParameterSpec: KeyGenParameterSpec
        get() {
            val builder = KeyGenParameterSpec.Builder(BIOMETRIC_KEY_STORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
            // From API 30, a timeout of 0 with strong biometrics demands authentication for every
            // use; on older versions, -1 gives the same per-use rule.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            } else {
                builder.setUserAuthenticationValidityDurationSeconds(-1)
            }
            return builder.build()
        }

    /**
     * Every read of this property creates and returns a new key.
     */
    private val strongBiometricAuthenticationKey: SecretKey
        get() {
            val keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE_NAME)
            keyGenerator.init(biometricKeyGenParameterSpec)
            return keyGenerator.generateKey()
        }

    private fun getCipher(): Cipher {
        // MODE : CBC
        // ENC : PKCS7
        return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES +
                "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7
        )
    }

    private fun isCipherUsable(c: Cipher): Boolean {
        // Using the cipher makes the keystore check the biometric authentication behind it.
        return try {
            // Sixteen bytes is one AES block; any exception, such as from a key that was not
            // authenticated, makes the result false.
            c.doFinal(ByteArray(16))
            true
        } catch (e: Exception) {
            DebugLog.log("cipher use failed : $e")
            false
        }
    }

    private fun isStrongBiometricAvailable(context: Context): Boolean {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * The getter builds a new callback object on each read; attemptBiometricAuth reads it once per
     * prompt.
     */
    private val authenticationCallback: BiometricPrompt.AuthenticationCallback
        get() = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                DebugLog.log("onAuthenticationError")
                biometicIsShow = false
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                DebugLog.log("onAuthenticationSucceeded")
                biometicIsShow = false
                // A pass needs the very cipher instance created in attemptBiometricAuth to come
                // back and to complete an encryption.
                if (result.cryptoObject != null && cipher != null && result.cryptoObject!!.cipher == cipher && isCipherUsable(cipher!!)) {
                    mActivity.setResult(Activity.RESULT_OK)
                    // Mode 3 goes to passcode settings instead of reporting a pass.
                    if (mode == 3) {
                        val intent = Intent(mActivity, QBW_PasscodeSettingActivity::class.java)
                        startActivity(intent)
                        mActivity.finish()
                    } else {
                        notifyPasscodePass()
                        mActivity.finish()
                    }
                    super.onAuthenticationSucceeded(result)
                    return
                } else if (result.cryptoObject != null && result.cryptoObject!!.cipher != cipher) {
                    DebugLog.log("result.cryptoObject!!.cipher : " + result.cryptoObject!!.cipher)
                    DebugLog.log("mCipher : $cipher")
                }
                // A mismatched or unusable cipher ends here instead of in a pass.
                super.onAuthenticationFailed()
            }

            override fun onAuthenticationFailed() {
                // A rejected biometric leaves the prompt open, so the flag stays set.
                biometicIsShow = true
                DebugLog.log("onAuthenticationFailed")
                super.onAuthenticationFailed()
            }
        }
}
