/*
 * Wraps the Android key store to hold an RSA key pair per alias and to encrypt and decrypt strings
 * with it as Base64 text. init must run once with a Context before getInstance returns anything
 * but null; construction loads the key store and makes sure the "instantPHR" pair exists. encrypt
 * creates the pair on demand and encrypts with the certificate's public key, while decrypt decodes
 * and uses the private key of the same alias. Failures come back as null rather than as
 * exceptions.
 */
package com.ixtatix.instantphr.iphr.security;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {
   private static String TAG = "KeyStoreHelper";
   private static KeyStoreHelper instance;

   private static boolean isInitialized() {
      return instance != null;
   }

   public static KeyStoreHelper getInstance() {
      return instance;
   }

   /**
    * Only the first call creates the instance; later calls, even with another Context, keep the
    * first one.
    */
   public static void init(Context context) {
      if (!isInitialized())
         instance = new KeyStoreHelper(context);
   }

   KeyStore keyStore;

   ArrayList aliases;

   Context context;

   private KeyStoreHelper(Context context) {
      try {
         this.context = context;
         // Certificates for all the keys are stored in a
         // KeyStore container.

         keyStore = KeyStore.getInstance("AndroidKeyStore");

         // The Android key store must be loaded, here with a null parameter, before aliases or
         // entries can be read.
         keyStore.load(null);

         createKey("instantPHR");
      } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e1) {
         Log.d(TAG, e1.getMessage());
      }
   }

   // Load the aliases stored in the keyStore container
   private void loadAliases() {
      // Rebuilt from scratch on each call so it includes keys created since the last load; on an
      // error it keeps the aliases read so far.
      aliases = new ArrayList<String>();
      try {
         Enumeration e = keyStore.aliases();
         while (e.hasMoreElements()) {
            aliases.add(e.nextElement());
         }

      } catch (Exception e) {
         // keep the aliases loaded so far
      }
   }

   // Creates the key pair for the alias if it does not exist yet
   public void createKey(String publicName) {
      try {
         // An existing pair is left alone, so repeated calls never replace a key already used to
         // encrypt stored data.
         if (!keyStore.containsAlias(publicName)) {
            // Create new key if needed
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate is valid from now until one year from now.
            end.add(Calendar.YEAR, 1);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(
                    context)
                    .setAlias(publicName)
                    .setSubject(
                            new X500Principal("CN=Sample Name, O=Android Authority"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime()).setEndDate(end.getTime())
                    .build();
            KeyPairGenerator kpGenerator = KeyPairGenerator
                    .getInstance("RSA", "AndroidKeyStore");
            kpGenerator.initialize(spec);
            kpGenerator.generateKeyPair();
         }
      } catch (Exception e) {
         // A failure is shown to the user and logged, but the alias list is still reloaded below.
         Toast.makeText(context, "Exception " + e.getMessage() + " occurred",
                 Toast.LENGTH_LONG).show();
         Log.e(TAG, Log.getStackTraceString(e));
      }
      loadAliases();
   }

   public String encrypt(String publicName, String text) {
      String encryptedText = null;

      try {
         // Encrypt the text
         createKey(publicName); //create keyset if needed.
         KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                 .getEntry(publicName, null);

         // Null or empty text yields null, after the key has been ensured.
         if (text == null || text.length() <= 0)
            return null;

         Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding",
                 "AndroidOpenSSL");
         input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate()
                 .getPublicKey());

         ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
         CipherOutputStream cipherOutputStream = new CipherOutputStream(
                 outputStream, input);
         // The text goes through RSA in one operation when the stream is closed, so the output
         // bytes exist only after close.
         cipherOutputStream.write(text.getBytes("UTF-8"));
         cipherOutputStream.close();

         byte[] vals = outputStream.toByteArray();
         // Base64.DEFAULT inserts line breaks, which Base64.decode in decrypt accepts when reading
         // the value back.
         encryptedText = Base64.encodeToString(vals, Base64.DEFAULT);

      } catch (Exception e) {
         // encryption failed, null is returned
      }
      return encryptedText;
   }

   public String decrypt(String alias, String encryptedText) {
      String decryptedText = null;
      try {

         // A missing alias gives a null entry, so the next call throws and the catch returns null.
         KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore
                 .getEntry(alias, null);

         Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

         CipherInputStream cipherInputStream = new CipherInputStream(
                 new ByteArrayInputStream(Base64.decode(encryptedText,
                         Base64.DEFAULT)), output);
         ArrayList<Byte> values = new ArrayList<Byte>();
         int nextByte;
         // Reads the plaintext one byte at a time into a list, then copies it into an array for
         // UTF-8 decoding.
         while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
         }

         byte[] bytes = new byte[values.size()];
         for (int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
         }

         decryptedText = new String(bytes, 0, bytes.length, "UTF-8");

      } catch (Exception e) {
         Log.e(TAG, Log.getStackTraceString(e));
      }
      return decryptedText;
   }
}
