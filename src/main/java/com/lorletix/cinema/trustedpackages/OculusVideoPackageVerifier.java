/*
 * Checks whether an installed package is signed by one of two trusted certificates. The
 * constructor takes the PackageManager from the Context. isManagedFirstPartyPackage then loads the
 * package's signatures and compares their string form with each trusted one. Any failure during
 * the lookup is logged and yields false.
 */
package com.lorletix.cinema.trustedpackages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OculusVideoPackageVerifier {
   /**
    * A match with either the debug or the release signature counts as trusted.
    */
   private static final List<Signature> OCULUS_SIGNATURES =
           Arrays.asList(new Signature[]{OculusTrustedCertificates.OCULUS_HORIZON_DEBUG_SIGNATURE,
                    OculusTrustedCertificates.OCULUS_HORIZON_RELEASE_SIGNATURE});
   private final PackageManager mPackageManager;

    public OculusVideoPackageVerifier(Context context) {
        this.mPackageManager = context.getPackageManager();
    }

    public boolean isManagedFirstPartyPackage(String packageUri) {
        // This stays false unless a match is found, so null info, null signatures or an empty
        // array all return false.
        boolean isTrustedPackage = false;
        try {
            PackageInfo packageInfo =
                    this.mPackageManager.getPackageInfo(packageUri,
                            PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
            if (packageInfo != null && packageInfo.signatures != null) {
                int signatureCount = packageInfo.signatures.length;
                if (signatureCount > 0) {
                    // Only the first signing certificate is compared against the trusted ones
                    Signature signature = packageInfo.signatures[0];
                    Iterator<Signature> iterator = OCULUS_SIGNATURES.iterator();
                    while (iterator.hasNext()) {
                        Signature trustedSignature = iterator.next();
                        // Comparing string forms lets two distinct Signature objects with the same
                        // content match.
                        if (trustedSignature.toCharsString().equals(signature.toCharsString())) {
                            isTrustedPackage = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // For example, an uninstalled package name throws here, and the result stays false.
            Log.e("PackageVerifier",
                    "package: " + packageUri + " is not a verified package: " + e.getMessage());
        }
        return isTrustedPackage;
    }
}
