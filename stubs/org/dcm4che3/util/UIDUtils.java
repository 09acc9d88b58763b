// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.util.UIDUtils): new unique UIDs.
package org.dcm4che3.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.UUID;

public final class UIDUtils {

    private UIDUtils() {
    }

    /** A UID made from a random UUID as "2.25.<UUID as unsigned decimal>" (PS3.5 B.2). */
    public static String createUID() {
        UUID uuid = UUID.randomUUID();
        byte[] b = ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
        return "2.25." + new BigInteger(1, b);
    }
}
