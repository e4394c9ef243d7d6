/*
 * Encrypts strings into a pipe-separated record of algorithm, key name, Base64 IV and Base64
 * ciphertext, and decrypts such records back to text. Encoding always uses the configured default
 * key name and algorithm. Decoding takes the algorithm and key name from the record itself, so
 * records written under other keys or algorithms still decode as long as the key map holds their
 * key. Byte conversion, Base64 and the random source come from inherited helpers.
 */
package com.torrotix.commons.util.crypto.algs;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

@BridgeMethodsAdded
public class Crypt1Alg extends AbstractCryptAlgorithm implements CryptStringAlgorithm {
	
	private static final Logger log = Logger.getLogger(Crypt1Alg.class);

    final String defaultKeyName;
    final String defaultAlg;
    final Map<String, SecretKey> keysByName;

    /**
     * @param defaultKeyName the default key name used for encoding - may not exist in keys map
     * @param defaultAlg the default algorithm used for encoding
     * @param keys map of key name to secret keys used during decode
     */
    public Crypt1Alg(String defaultKeyName, String defaultAlg, Map<String, SecretKey> keys) {
        this.defaultKeyName = defaultKeyName;
        this.defaultAlg = defaultAlg;
        // The map is copied and wrapped read-only, so later changes to the caller's map do not
        // change which keys this instance can use.
        this.keysByName = Collections.unmodifiableMap(new HashMap<String, SecretKey>(keys));
    }
    
    @Override
    public String getAlgPrefix() {
        return "crypt_v1";
    }

    @Override
    public boolean isSupported() {
        return true;
    }
    
    @Override
    public String encode(String value) throws GeneralSecurityException {
        byte data[] = getUtf8Bytes(value);

        // The default key is checked only here, not in the constructor, so an instance whose
        // default name is absent from the map can still decode.
        SecretKey key = keysByName.get(defaultKeyName);
        if (key == null) {
            throw new IllegalStateException("Did not find encoding key for name " + defaultKeyName);
        }

        Cipher cipher = Cipher.getInstance(defaultAlg);
        SecureRandom sr = getSecureRandom();
        cipher.init(Cipher.ENCRYPT_MODE, key, sr);

        // getIV returns null when the algorithm uses no IV; the IV field is then left empty,
        // giving a record like "alg|k1||data".
        byte iv[] = cipher.getIV();
        byte[] finalBytes = cipher.doFinal(data);
        return String.format("%s|%s|%s|%s",
                             defaultAlg,
                             defaultKeyName,
                             iv == null ? "" : encodeBase64String(iv),
                             encodeBase64String(finalBytes));
    }

    @Override
    public String decode(String encoded) throws GeneralSecurityException {
        // Splitting keeps an empty middle field, so an empty IV still leaves the ciphertext in the
        // fourth position.
        String parts[] = encoded.split("\\|");
        assert parts.length == 4;
        String alg = parts[0];
        String keyName = parts[1];
        String iv64 = parts[2];
        String cipher64 = parts[3];
        
        IvParameterSpec ivspec = null;
        if (iv64.length() > 0) {
            byte iv[] = decodeBase64(iv64);
            ivspec = new IvParameterSpec(iv);
        }
        byte data[] = decodeBase64(cipher64);
        
        SecretKey key = keysByName.get(keyName);
        // A key name not found as written is retried in lower case.
        if (key == null) {
            key = keysByName.get(keyName.toLowerCase());
        }
        if (key == null) {
            log.error("Did not find any decoding key for name " + keyName);
            throw new InvalidKeyException("Could not find key");
        }

        Cipher cipher = Cipher.getInstance(alg);
        SecureRandom sr = getSecureRandom();
        // The spec is null when the record's IV field was empty, matching an encode that produced
        // no IV.
        cipher.init(Cipher.DECRYPT_MODE, key, ivspec, sr);
        byte[] finalBytes = cipher.doFinal(data);
        return toUTF8String(finalBytes);
    }
}
