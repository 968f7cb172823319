package com.wellebex.gmubase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * Compares the SHA1 of the app's signing certificate with the configured one
 * (colon-separated hex such as "AB:CD:...", case-insensitive).
 */
public class SignCheck {
    private final Context mContext;
    private final String mRealCer;

    public SignCheck(Context context, String realCer) {
        mContext = context;
        mRealCer = realCer;
    }

    /** The SHA1 of the first signing certificate as "AB:CD:...", null when it cannot be read. */
    @SuppressWarnings("deprecation")
    public String getCertificateSHA1Fingerprint() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Only the first certificate is compared; any other signers are ignored.
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // A SHA1 digest has 20 bytes, giving 20 hex pairs and 19 colons, 59 characters.
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // b & 0xff keeps each byte in 0 to 255, so every byte gives two digits, e.g. -1
                // gives "FF".
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtils.e("SignCheck", "cannot read the signature: " + e.getMessage());
            return null;
        }
    }

    /** True only when a SHA1 is configured and equals the certificate's. */
    public boolean check() {
        if (mRealCer == null) {
            return false;
        }
        String current = getCertificateSHA1Fingerprint();
        // The configured value is trimmed and compared ignoring case; the computed one is always
        // upper case.
        return current != null && current.equalsIgnoreCase(mRealCer.trim());
    }
}
