/*
 * Computes a file's message digest by streaming its bytes through a JDK MessageDigest and returns
 * the result as lower-case hex. The stream is closed quietly even when reading fails.
 */
package com.torrotix.commons.fileutils.digest;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

    private DigestUtil() {
    }

    /**
     * @return the digest of the file's bytes, as lower-case hex
     */
    public static String getHexDigest(File file, String algorithm)
    throws IOException, NoSuchAlgorithmException {
        // Looking up the algorithm first means an unknown name fails before the file is opened.
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) >= 0) {
                // Only the len bytes actually read are fed in, and the loop stops when read
                // returns -1 at end of stream.
                digest.update(buffer, 0, len);
            }
        }
        finally {
            IO.close(in);
        }

        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x keeps leading zeros and prints each signed byte as two hex digits, so 0x0f
            // gives 0f and -1 gives ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
