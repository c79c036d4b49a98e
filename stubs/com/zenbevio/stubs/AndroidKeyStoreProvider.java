/*
 * Keys live in one static map for the life of the JVM, shared by every Store and Generator and by
 * every test, unlike the device keystore, which keeps them on the device.
 */
package com.zenbevio.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's Android keystore: a provider named AndroidKeyStore whose key pair
 * generator takes a KeyGenParameterSpec, makes an EC pair through another provider and keeps it
 * in memory under the spec's alias, and whose KeyStore answers from those pairs. The host installs
 * it with Security.addProvider.
 */
public class AndroidKeyStoreProvider extends Provider {

  private static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device's Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", Generator.class.getName());
  }

  /** Makes the pair named by a KeyGenParameterSpec and keeps it under the spec's alias. */
  public static class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("KeyGenParameterSpec required");
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        if (spec.getAlgorithmParameterSpec() instanceof ECGenParameterSpec) {
          // Android names the NIST curves "p-224" and so on; the JCA providers know them as secpNNNr1.
          String curve = ((ECGenParameterSpec) spec.getAlgorithmParameterSpec()).getName();
          if (curve.toLowerCase().startsWith("p-")) {
            curve = "secp" + curve.substring(2) + "r1";
          }
          generator.initialize(new ECGenParameterSpec(curve));
        }
        KeyPair pair = generator.generateKeyPair();
        PAIRS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception e) {
        throw new IllegalStateException("Key generation failed", e);
      }
    }
  }

  /** Answers load(null), containsAlias, getKey, getCertificate and deleteEntry from the pairs. */
  public static class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(java.io.InputStream stream, char[] password) {}

    @Override
    public boolean engineContainsAlias(String alias) {
      return PAIRS.containsKey(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = PAIRS.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyPair pair = PAIRS.get(alias);
      // This certificate carries only the public key, and its getEncoded gives the key's encoding
      // while verify throws. The device keystore instead returns a self-signed X.509 certificate
      // for the pair.
      return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
    }

    @Override
    public void engineDeleteEntry(String alias) {
      PAIRS.remove(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(PAIRS.keySet());
    }

    @Override
    public int engineSize() {
      return PAIRS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return PAIRS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(java.io.OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  /** The certificate that the keystore keeps beside a pair: it carries the public key alone. */
  private static class PublicKeyCertificate extends Certificate {
    private final PublicKey publicKey;

    PublicKeyCertificate(PublicKey publicKey) {
      super("X.509");
      this.publicKey = publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
      return publicKey;
    }

    @Override
    public byte[] getEncoded() {
      return publicKey.getEncoded();
    }

    @Override
    public void verify(PublicKey key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void verify(PublicKey key, String sigProvider) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
      return "Certificate for " + publicKey;
    }
  }
}
