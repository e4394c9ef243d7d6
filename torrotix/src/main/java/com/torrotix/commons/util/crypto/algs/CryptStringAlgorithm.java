package com.torrotix.commons.util.crypto.algs;

import java.security.GeneralSecurityException;

/**
 * Encodes strings to a text form and back.
 */
public interface CryptStringAlgorithm {

    /**
     * @return the name that marks text encoded by this algorithm
     */
    String getAlgPrefix();

    boolean isSupported();

    String encode(String value) throws GeneralSecurityException;

    String decode(String encoded) throws GeneralSecurityException;
}
