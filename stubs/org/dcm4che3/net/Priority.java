// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.net.Priority): DIMSE request priority
// (PS3.7 9.3.1.1).
package org.dcm4che3.net;

public final class Priority {

    /**
     * dcm4che3 also defines HIGH and LOW.
     */
    public static final int NORMAL = 0;

    private Priority() {
    }
}
