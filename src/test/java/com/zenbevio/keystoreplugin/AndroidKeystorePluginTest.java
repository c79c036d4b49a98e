/*
 * Tests the Unity-facing key functions of AndroidKeystorePlugin against the in-memory
 * AndroidKeyStore provider that DeviceHost installs. Keys stay in that provider's static map
 * across tests, so each test works on its own aliases. Public keys come back as standard Base64
 * X.509 text and string signatures as URL-safe Base64, and the test decodes both to prove the
 * formats.
 */
package com.zenbevio.keystoreplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenbevio.DeviceHost;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeystorePluginTest {

  /**
   * Runs once before any test, so the provider is registered before the first call into the
   * plugin.
   */
  @BeforeClass
  public static void installDeviceKeystore() {
    DeviceHost.installKeystore();
  }

  @Test
  public void unityCreatesKeySignsAndVerifies() throws Exception {
    // No key exists yet, so this call must create one. unityKeyExists then proves it, and a second
    // call returning the same text proves the key is not made again.
    String publicKeyText = AndroidKeystorePlugin.unityGetPublicKey("player");
    PublicKey publicKey = KeyFactory.getInstance("EC")
        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyText)));
    assertEquals("EC", publicKey.getAlgorithm());
    assertTrue(AndroidKeystorePlugin.unityKeyExists("player"));
    assertEquals(publicKeyText, AndroidKeystorePlugin.unityGetPublicKey("player"));

    String signature = AndroidKeystorePlugin.unitySignString("player", "score=42");
    // Decoding throws, and so fails the test, if the signature is not URL-safe Base64.
    Base64.getUrlDecoder().decode(signature);
    assertTrue(AndroidKeystorePlugin.unityVerify("player", "score=42", signature));

    // unitySignBytes returns raw signature bytes, which a standard SHA256withECDSA verifier checks
    // with the returned public key.
    byte[] data = {1, 2, 3};
    Signature verifier = Signature.getInstance("SHA256withECDSA");
    verifier.initVerify(publicKey);
    verifier.update(data);
    assertTrue(verifier.verify(AndroidKeystorePlugin.unitySignBytes("player", data)));

    // Delete must report true and remove the key, and a fresh generate under another alias must
    // report true.
    assertTrue(AndroidKeystorePlugin.unityKeyDelete("player"));
    assertFalse(AndroidKeystorePlugin.unityKeyExists("player"));
    assertTrue(AndroidKeystorePlugin.unityGenerateKey("second"));
    assertTrue(AndroidKeystorePlugin.unityKeyExists("second"));
  }

  @Test
  public void verifyRejectsOtherTextAndMalformedSignatures() {
    AndroidKeystorePlugin.unityGenerateKey("verifier");
    String signature = AndroidKeystorePlugin.unitySignString("verifier", "score=1");
    // A signature of different text, a string that is not Base64 and an unknown alias must each
    // give false rather than throw.
    assertFalse(AndroidKeystorePlugin.unityVerify("verifier", "score=2", signature));
    assertFalse(AndroidKeystorePlugin.unityVerify("verifier", "score=1", "not a signature!"));
    assertFalse(AndroidKeystorePlugin.unityVerify("absent", "score=1", signature));
  }

  @Test
  public void blankAliasesAndMissingKeysGiveFalseOrNull() {
    // Blank, empty and null aliases give false from the boolean functions and null from the
    // others. The same holds for an alias with no key.
    assertFalse(AndroidKeystorePlugin.unityGenerateKey(" "));
    assertFalse(AndroidKeystorePlugin.unityKeyExists(""));
    assertFalse(AndroidKeystorePlugin.unityKeyDelete(null));
    assertNull(AndroidKeystorePlugin.unityGetPublicKey(""));
    assertNull(AndroidKeystorePlugin.unitySignString("absent", "score=1"));
    assertNull(AndroidKeystorePlugin.unitySignBytes("absent", new byte[] {1}));
    assertNull(AndroidKeystorePlugin.unitySignBytes(" ", new byte[] {1}));
  }
}
