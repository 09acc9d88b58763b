// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.data.Implementation): the Implementation
// Class UID that this stand-in writes into file meta information and association requests.
package org.dcm4che3.data;

public final class Implementation {

    // A UUID-derived UID (PS3.5 B.2), fixed for this implementation
    private static final String CLASS_UID = "2.25.233216663960809825140216511969325937136";

    private Implementation() {
    }

    public static String getClassUID() {
        return CLASS_UID;
    }
}
