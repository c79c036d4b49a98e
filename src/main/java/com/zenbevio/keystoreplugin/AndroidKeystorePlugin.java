/*
 * Creates EC signing keys in the Android Keystore and signs and verifies with them, for Unity
 * through static wrapper methods. One instance, built when the class loads, opens the keystore
 * once and holds it in keyStore; if that fails the field stays null and every method that reads it
 * reports failure. Each caller alias gets the "UnityKey_" prefix, so "player" is stored as
 * "UnityKey_player". The static unity methods forward to that instance and turn exceptions into
 * null or false after logging, so a key is generated first and then used for signing and
 * verifying.
 */
package com.zenbevio.keystoreplugin;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

public class AndroidKeystorePlugin {

  /**
   * The same provider name opens the keystore and generates keys, so generated keys land in the
   * store that is read back here.
   */
  private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
  private static final String TAG = "KeystorePlugin";
  private static final String KEY_ALIAS_PREFIX = "UnityKey_";

  private static AndroidKeystorePlugin pluginInstance = new AndroidKeystorePlugin();

  private KeyStore keyStore;

  /**
   * load(null) must run before the store can be queried; any failure leaves keyStore null.
   */
  private AndroidKeystorePlugin() {
    try {
      keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
      keyStore.load(null);
    } catch (Exception e) {
      Log.e(TAG, "Failed to initialize keystore", e);
      keyStore = null;
    }
  }

  /**
   * Does not read keyStore, because the generator writes the pair under the prefixed alias itself.
   * The key uses the named curve "p-224" and SHA-256 digests, needs no user authentication and may
   * only sign and verify.
   */
  public boolean generateKey(String alias) {
    if (alias == null || alias.trim().isEmpty()) {
      Log.e(TAG, "Key alias cannot be null or empty");
      return false;
    }

    try {
      String fullAlias = KEY_ALIAS_PREFIX + alias;

      KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC,
        ANDROID_KEYSTORE
      );

      KeyGenParameterSpec parameterSpec =
        new KeyGenParameterSpec.Builder(
          fullAlias,
          KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
          .setAlgorithmParameterSpec(new ECGenParameterSpec("p-224"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setUserAuthenticationRequired(false)
          .build();

      keyPairGenerator.initialize(parameterSpec);
      // The returned pair is discarded because the keystore keeps it under the alias.
      keyPairGenerator.generateKeyPair();

      Log.d(TAG, "Key generated successfully: " + fullAlias);
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Failed to generate key: " + alias, e);
      return false;
    }
  }

  /**
   * Signs with SHA256withECDSA using the private key stored under the prefixed alias; a missing
   * key raises IllegalStateException instead of returning null.
   */
  private byte[] signBytes(String alias, byte[] originalBytes) throws Exception {
    if (alias.trim().isEmpty()) {
      throw new IllegalArgumentException("Key alias cannot be null or empty");
    }
    if (originalBytes == null) {
      throw new IllegalArgumentException("Data cannot be null");
    }

    String fullAlias = KEY_ALIAS_PREFIX + alias;
    if (keyStore == null) {
      throw new IllegalStateException("KeyStore is not initialized");
    }

    PrivateKey privateKey = (PrivateKey) keyStore.getKey(fullAlias, null);
    if (privateKey == null) {
      throw new IllegalStateException("Private key not found for alias: " + alias);
    }

    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(privateKey);
    signature.update(originalBytes);
    return signature.sign();
  }

  /**
   * The text is encoded as UTF-8 and the signature as URL-safe Base64 without line breaks, the
   * same flags unityVerify decodes with, so the output can be passed straight back to it.
   */
  private String signDataOfString(String alias, String originalString) throws Exception {
    byte[] originalBytes = originalString.getBytes(StandardCharsets.UTF_8);
    byte[] originalSignature = signBytes(alias, originalBytes);
    return Base64.encodeToString(originalSignature, Base64.URL_SAFE | Base64.NO_WRAP);
  }

  /**
   * Returns false for a signature that does not match and throws for bad arguments or a missing
   * keystore; the public key comes from the certificate stored under the alias.
   */
  private boolean verifySignature(String alias, byte[] originalBytes, byte[] signatureBytes)
    throws Exception {
    if (alias.trim().isEmpty()) {
      throw new IllegalArgumentException("Key alias cannot be null or empty");
    }
    if (originalBytes == null) {
      throw new IllegalArgumentException("Data cannot be null");
    }
    if (signatureBytes == null) {
      throw new IllegalArgumentException("Signature cannot be null");
    }

    String fullAlias = KEY_ALIAS_PREFIX + alias;
    if (keyStore == null) {
      throw new IllegalStateException("KeyStore is not initialized");
    }

    PublicKey publicKey = keyStore.getCertificate(fullAlias).getPublicKey();
    if (publicKey == null) {
      throw new IllegalStateException("Public key not found for alias: " + alias);
    }

    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initVerify(publicKey);
    signature.update(originalBytes);
    return signature.verify(signatureBytes);
  }

  /**
   * False is returned for a blank alias, a missing keystore or a lookup error, so false does not
   * prove the key is absent.
   */
  public boolean keyExists(String alias) {
    if (alias == null || alias.trim().isEmpty()) {
      Log.e(TAG, "Key alias cannot be null or empty");
      return false;
    }

    try {
      if (keyStore == null) {
        Log.e(TAG, "KeyStore is not initialized");
        return false;
      }
      String fullAlias = KEY_ALIAS_PREFIX + alias;
      return keyStore.containsAlias(fullAlias);
    } catch (Exception e) {
      Log.e(TAG, "Failed to check key existence: " + alias, e);
      return false;
    }
  }

  /**
   * Creates the key on first request when the alias is absent, then returns the encoded public key
   * as standard Base64, not the URL-safe form used for signatures.
   */
  private String getPublicKey(String alias) {
    if (alias == null || alias.trim().isEmpty()) {
      Log.e(TAG, "Key alias cannot be null or empty");
      return null;
    }

    try {
      String fullAlias = KEY_ALIAS_PREFIX + alias;
      if (keyStore == null) {
        Log.e(TAG, "KeyStore is not initialized");
        return null;
      }

      if (!keyStore.containsAlias(fullAlias)) {
        generateKey(alias);
      }

      PublicKey publicKey = keyStore.getCertificate(fullAlias).getPublicKey();
      if (publicKey == null) {
        Log.e(TAG, "Public key not found for alias: " + alias);
        return null;
      }

      return Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
    } catch (Exception e) {
      Log.e(TAG, "Failed to get public key: " + alias, e);
      return null;
    }
  }

  /**
   * A blank alias or a missing keystore returns false without touching the store; otherwise true
   * once deleteEntry completes.
   */
  private boolean deleteKey(String alias) {
    if (alias == null || alias.trim().isEmpty()) {
      Log.e(TAG, "Key alias cannot be null or empty");
      return false;
    }

    if (keyStore == null) {
      Log.e(TAG, "KeyStore is not initialized");
      return false;
    }

    try {
      String fullAlias = KEY_ALIAS_PREFIX + alias;
      keyStore.deleteEntry(fullAlias);
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Failed to delete key: " + alias, e);
      return false;
    }
  }

  public static boolean unityGenerateKey(String alias) {
    return pluginInstance.generateKey(alias);
  }

  public static boolean unityKeyExists(String alias) {
    return pluginInstance.keyExists(alias);
  }

  public static boolean unityKeyDelete(String alias) {
    return pluginInstance.deleteKey(alias);
  }

  public static String unityGetPublicKey(String alias) {
    return pluginInstance.getPublicKey(alias);
  }

  /**
   * Returns null instead of throwing, including when the alias is blank or has no key.
   */
  public static byte[] unitySignBytes(String alias, byte[] bytes) {
    try {
      return pluginInstance.signBytes(alias, bytes);
    } catch (Exception e) {
      Log.e(TAG, "Failed to sign bytes", e);
      return null;
    }
  }

  public static String unitySignString(String alias, String text) {
    try {
      return pluginInstance.signDataOfString(alias, text);
    } catch (Exception e) {
      Log.e(TAG, "Failed to sign data: " + text, e);
      return null;
    }
  }

  /**
   * False covers both a mismatched signature and any error, such as bad Base64 or a missing key,
   * because every exception is caught here.
   */
  public static boolean unityVerify(String alias, String text, String signature) {
    try {
      byte[] signatureBytes = Base64.decode(signature, Base64.URL_SAFE | Base64.NO_WRAP);
      byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
      return pluginInstance.verifySignature(alias, textBytes, signatureBytes);
    } catch (Exception e) {
      Log.e(TAG, "Failed to verify signature: " + text, e);
      return false;
    }
  }
}
