/*
 * Stand-in for the device's hardware key store, which Robolectric lacks: the "AndroidKeyStore" provider (a KeyStore
 * holding RSA key pairs per alias for the life of the process, and the KeyPairGenerator that makes them from a
 * KeyPairGeneratorSpec) and the "AndroidOpenSSL" provider (RSA/ECB/PKCS1Padding handed on to the JVM's own cipher).
 * install() adds both, as the device has them; the start and the tests call it.
 */
package standin;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

public final class KeyStoreStandIn {
    /** The device's key pairs by alias. */
    static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

    private KeyStoreStandIn() {
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
        if (Security.getProvider("AndroidOpenSSL") == null) Security.addProvider(new AndroidOpenSSL());
    }

    public static final class AndroidKeyStore extends Provider {
        public AndroidKeyStore() {
            super("AndroidKeyStore", 1.0, "Stand-in for the device key store");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyPairGenerator.RSA", Generator.class.getName());
        }
    }

    public static final class AndroidOpenSSL extends Provider {
        public AndroidOpenSSL() {
            super("AndroidOpenSSL", 1.0, "Stand-in handing RSA on to the JVM's cipher");
            put("Cipher.RSA/ECB/PKCS1Padding", Rsa.class.getName());
        }
    }

    /** The certificate a key pair's public half is read from. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        /**
         * getEncoded gives the public key's encoding rather than a certificate, and verify only
         * compares keys; the device instead makes a self-signed X.509 certificate from the spec's
         * subject, serial number and dates.
         */
        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey other) throws SignatureException {
            if (!key.equals(other)) throw new SignatureException("not this key's certificate");
        }

        @Override
        public void verify(PublicKey other, String sigProvider) throws SignatureException {
            verify(other);
        }

        @Override
        public String toString() {
            return "Key store certificate for " + key.getAlgorithm() + " key";
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = keys.get(alias);
            // The private key here is a plain JVM key whose getEncoded gives its bytes, while a
            // device key store private key gives null.
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : new KeyCertificate(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null here; the device key store returns the entry's creation date.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Certificate entries cannot be added here, unlike the device key store, which stores
            // them.
            throw new UnsupportedOperationException("keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyPair> entry : keys.entrySet()) {
                if (entry.getValue().getPublic().equals(cert.getPublicKey())) return entry.getKey();
            }
            return null;
        }

        /**
         * Does nothing here, where the device key store throws UnsupportedOperationException.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Accepts any stream here; the device key store rejects a non-null stream with
         * IllegalArgumentException.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) throw new InvalidAlgorithmParameterException("needs a KeyPairGeneratorSpec");
            spec = (KeyPairGeneratorSpec) params;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyPairGeneratorSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            // Before initialize, spec is null and this fails with NullPointerException, where the
            // device throws IllegalStateException; only the spec's alias and key size are used, so
            // its subject, serial number, dates and key type are ignored.
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = generator.generateKeyPair();
                keys.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Rsa extends CipherSpi {
        private final Cipher cipher;

        public Rsa() throws NoSuchAlgorithmException, NoSuchPaddingException, java.security.NoSuchProviderException {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) throw new NoSuchAlgorithmException(mode);
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"PKCS1Padding".equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        @Override
        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input == null ? new byte[0] : input, inputOffset, inputLen);
        }

        @Override
        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return cipher.doFinal(input == null ? new byte[0] : input, inputOffset, inputLen, output, outputOffset);
        }
    }
}
