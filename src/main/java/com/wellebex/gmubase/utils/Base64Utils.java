package com.wellebex.gmubase.utils;

import android.util.Base64;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base64 helpers.
 */
public class Base64Utils {

    /**
     * Decodes base64 data into the file at filePath. A "data:...;base64," or "base64://" prefix is
     * skipped.
     */
    public static void decodeToFile(String filePath, String base64Data) throws IOException {
        String data = base64Data;
        int comma = data.indexOf("base64,");
        // The data prefix is cut only when "base64," is present, so "data:image/png;base64,AAAA"
        // becomes "AAAA". Any other text is decoded as given.
        if (data.startsWith("data:") && comma >= 0) {
            data = data.substring(comma + "base64,".length());
        } else if (data.startsWith("base64://")) {
            data = data.substring("base64://".length());
        }
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        // The file is opened only after decoding succeeds, so bad input never creates or truncates
        // it.
        FileOutputStream out = new FileOutputStream(filePath);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}
