// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.net.pdu.AAssociateRJ): the peer rejected
// the association (A-ASSOCIATE-RJ, PS3.8 9.3.4).
package org.dcm4che3.net.pdu;

import java.io.IOException;

public class AAssociateRJ extends IOException {

    /**
     * dcm4che3 also exposes result, source and reason through getters.
     */
    public AAssociateRJ(int result, int source, int reason) {
        super("A-ASSOCIATE-RJ: " + (result == 1 ? "rejected-permanent" : "rejected-transient")
                + ", source " + source + ", reason " + reason
                + (source == 1 && reason == 7 ? " (called AE title not recognized)" : "")
                + (source == 1 && reason == 3 ? " (calling AE title not recognized)" : ""));
    }
}
