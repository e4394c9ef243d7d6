/*
 * Gives string-encoding algorithms shared helpers: UTF-8 conversion between strings and bytes,
 * standard Base64 encoding and decoding, and a random source.
 */
package com.torrotix.commons.util.crypto.algs;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Conversions shared by the string algorithms.
 */
public abstract class AbstractCryptAlgorithm {

    /**
     * One static SecureRandom is shared by every instance of every subclass.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    protected byte[] getUtf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    protected String toUTF8String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    protected SecureRandom getSecureRandom() {
        return secureRandom;
    }

    protected String encodeBase64String(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    protected byte[] decodeBase64(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
