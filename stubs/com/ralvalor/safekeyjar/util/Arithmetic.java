// Stand-in for the SafeKey utility classes: card file ids and certificate parsing.
package com.ralvalor.safekeyjar.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Arithmetic {

    /**
     * Type 2 is a container's sign certificate, 3 and 4 its key pair; 5 the encryption
     * certificate, 6 and 7 its key pair.
     */
    public static byte[] convertToFid(int containNo, int type) {
        return new byte[]{0x00, (byte) (containNo * 8 + type)};
    }

    public static X509Certificate getX509Certificate(byte[] buf, int len) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(buf, 0, len));
        } catch (CertificateException e) {
            return null;
        }
    }
}
