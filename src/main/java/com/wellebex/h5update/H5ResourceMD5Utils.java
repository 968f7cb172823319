/*
 * Streams a file through MessageDigest in 8 KB chunks and hex-encodes the 16-byte MD5, so the
 * result is always 32 characters; one lazily made instance is shared through the synchronized
 * getInstance.
 */
package com.wellebex.h5update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file as lowercase hex, compared with the md5 of the flow manifest.
 */
public class H5ResourceMD5Utils {
    private static H5ResourceMD5Utils mInstance;

    public static synchronized H5ResourceMD5Utils getInstance() {
        if (mInstance == null) {
            mInstance = new H5ResourceMD5Utils();
        }
        return mInstance;
    }

    public String getFileMD5String(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Callers then only have to handle IOException.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // The 0xff mask reads the byte as unsigned, so -1 prints "ff", and %02x pads 0x0a to
            // "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
