/*
 * Robolectric test that turns on fingerprint unlock on the passcode settings page and makes the
 * shadow BiometricManager report strong biometrics. It then adds a QBW_BiometricFragment with
 * argument mode 2 to a plain activity. The JVM has no AndroidKeyStore, so the test registers a
 * provider with that name whose AES key generator is KeyStoreKeys, which lets the fragment build
 * its cipher. The test then calls the prompt's callback directly with a result carrying that
 * cipher, and the activity must finish with RESULT_OK.
 */
package com.lanmetro.base.wrapper.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.lanmetro.base.wrapper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class QBW_BiometricFragmentTest {

    /** The device's key store, which the JVM lacks: it makes plain AES keys. */
    public static class KeyStoreKeys extends KeyGeneratorSpi {
        private final SecureRandom mRandom = new SecureRandom();

        /**
         * All three engineInit overloads ignore the key size, parameter spec and random source.
         * Every key is therefore 16 bytes from mRandom, however the generator is initialised.
         */
        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Sixteen random bytes make a 128-bit AES key.
            byte[] key = new byte[16];
            mRandom.nextBytes(key);
            return new SecretKeySpec(key, "AES");
        }
    }

    /** With fingerprint unlock switched on in the passcode settings, a matching finger unlocks. */
    @Test
    public void fingerprintUnlocksWhenSwitchedOn() {
        // The provider is registered only if none with that name exists, so running the test again
        // in the same JVM does not add a duplicate.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Provider keyStore = new Provider("AndroidKeyStore", "1", "test key store") {
            };
            // Maps the KeyGenerator.AES service to the nested class by its name, so a request for
            // an AES key generator from the provider named AndroidKeyStore creates a KeyStoreKeys.
            // The class is public and static so the provider can instantiate it.
            keyStore.put("KeyGenerator.AES", KeyStoreKeys.class.getName());
            Security.addProvider(keyStore);
        }
        Activity settings = Robolectric.buildActivity(QBW_PasscodeSettingActivity.class).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.qbw_passcode_touch_id)).setChecked(true);
        BiometricManager biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ShadowBiometricManager biometricShadow = Shadow.extract(biometrics);
        // Without these two settings the shadow reports no usable strong biometric, and the
        // fragment's fingerprint path would not be taken.
        biometricShadow.setCanAuthenticate(true);
        biometricShadow.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        AppCompatActivity lock = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        QBW_BiometricFragment unlock = new QBW_BiometricFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("mode", 2);
        unlock.setArguments(arguments);
        // commitNow attaches the fragment at once, and idling then runs its posted work, including
        // the authenticate call whose session is read below.
        lock.getSupportFragmentManager().beginTransaction().add(unlock, null).commitNow();
        ShadowLooper.idleMainLooper();

        // the shadow reports a success without the key's cipher; a finger read with the key gives it
        Object session = ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession");
        // The shadow's current session, its callback and the fragment's cipher are all read from
        // private fields by reflection, so renaming any of them breaks the test.
        BiometricPrompt.AuthenticationCallback prompt = ReflectionHelpers.getField(session, "callback");
        Cipher key = ReflectionHelpers.getField(unlock, "cipher");
        prompt.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(
                new BiometricPrompt.CryptoObject(key), BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        ShadowLooper.idleMainLooper();

        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }
}
