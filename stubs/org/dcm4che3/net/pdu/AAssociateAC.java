// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.net.pdu.AAssociateAC): what the peer
// answered to an association request (PS3.8 9.3.3): the result per presentation context and the
// largest P-DATA-TF PDU it receives.
package org.dcm4che3.net.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the contexts and the maximum PDU length; dcm4che3's AAssociateAC also carries AE
 * titles and implementation data.
 */
public class AAssociateAC {

    private final List<PresentationContext> pcs = new ArrayList<>();
    // 0: no limit (PS3.8 D.1)
    private int maxPDULength;

    public void addPresentationContext(PresentationContext pc) {
        pcs.add(pc);
    }

    public List<PresentationContext> getPresentationContexts() {
        return pcs;
    }

    public PresentationContext getPresentationContext(int pcid) {
        for (PresentationContext pc : pcs)
            if (pc.getPCID() == pcid)
                return pc;
        return null;
    }

    public int getMaxPDULength() {
        return maxPDULength;
    }

    public void setMaxPDULength(int maxPDULength) {
        this.maxPDULength = maxPDULength;
    }
}
