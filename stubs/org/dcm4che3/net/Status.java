// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.net.Status): DIMSE status codes
// (PS3.7 Annex C).
package org.dcm4che3.net;

public final class Status {

    /**
     * dcm4che3 defines many more codes, such as Cancel and the failure statuses.
     */
    public static final int Success = 0x0000;
    public static final int Pending = 0xFF00;

    private Status() {
    }

    public static boolean isPending(int status) {
        return (status & 0xFF00) == Pending;
    }
}
