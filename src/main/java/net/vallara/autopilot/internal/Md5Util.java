/*
 * Computes MD5 digests of strings, files and streams as 32-character lowercase hex. All three
 * paths feed a MessageDigest and format it through digestToHex, and each returns an empty string
 * when the algorithm is unavailable or reading fails.
 */
package net.vallara.autopilot.internal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.vallara.autopilot.core.ContextHolder;

public class Md5Util {

    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() encodes with the platform default charset, so hashes of non-ASCII text
            // depend on that charset.
            digest.update(s.getBytes());
            return digestToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static String digestToHex(MessageDigest digest) {
        // Signum 1 makes the bytes an unsigned number, and toString(16) drops leading zeros, hence
        // the padding below.
        final String fullHashStr = new BigInteger(1, digest.digest()).toString(16);
        // In debug mode this reports through TraceLog.fail, which may throw AssertionError, and
        // returns the string unpadded.
        if (DebugMode.isEnabled(ContextHolder.getContext()) && fullHashStr.length() > 32) {
            TraceLog.fail(ContextHolder.getContext(), "md5's length > 32, the AssertionError indicated a bug in Autopilot SDK. Please contract Autopilot Support Team to report the bug");
            return fullHashStr;
        }
        StringBuilder hashPrefix = new StringBuilder();
        // E.g. a digest starting with byte 0x0a prints as 31 hex characters, so one '0' is
        // prepended.
        for (int i = 0; i < 32 - fullHashStr.length(); i++) {
            hashPrefix.append('0');
        }
        return hashPrefix.append(fullHashStr).toString();
    }


    public static String md5OfFile(String pathName) {
        try {
            InputStream fis = new FileInputStream(pathName);
            String result = md5Stream(fis);
            fis.close();
            return result;
        } catch (IOException e) {
            return "";
        }
    }

    public static String md5Stream(InputStream in) {
        try {
            MessageDigest digestor = MessageDigest.getInstance("MD5");
            byte[] block = new byte[8192];
            int len = in.read(block);
            // Reads 8 KB blocks until read returns no bytes, so the whole stream is consumed.
            while (len > 0) {
                digestor.update(block, 0, len);
                len = in.read(block);
            }
            return digestToHex(digestor);
        } catch (IOException e) {
            return "";
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
