/*
 * Stand-in for the device's keystore ("AndroidKeyStore"), which Robolectric does not have: a JCA provider of that name
 * with a KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec and keeps the key under its alias. Keys
 * live in memory, in a static, so every journal of the run finds the key that an earlier one created.
 */
package com.calleren.pdv.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device keystore");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Store();
      }
    });
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object parameter) {
        return new Generator();
      }
    });
  }

  /** Adds the provider once per JVM, as the device has it. */
  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
  }

  static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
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
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
      if (random != null) this.random = random;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      // Only the alias and key size are read from the spec; its purposes, block modes, paddings
      // and authentication settings are ignored, unlike on a device, where the keystore refuses
      // any use the spec did not allow.
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
      random.nextBytes(bytes);
      // The key is a plain SecretKeySpec whose getEncoded() returns its bytes, while a key from
      // the device keystore cannot be exported and gives null.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
