// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.net.pdu.AAbort): the peer aborted the
// association (A-ABORT, PS3.8 9.3.8).
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAbort extends IOException {

    /**
     * Source and reason are kept only in the message; dcm4che3 also offers getSource and
     * getReason.
     */
    public AAbort(int source, int reason) {
        super("A-ABORT: source " + source + ", reason " + reason);
    }
}
