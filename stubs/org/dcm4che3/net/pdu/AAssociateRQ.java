// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.net.pdu.AAssociateRQ): what an
// association request proposes (PS3.8 9.3.2): AE titles and presentation contexts.
package org.dcm4che3.net.pdu;

import java.util.ArrayList;
import java.util.List;

public class AAssociateRQ {

    private String calledAET;
    private String callingAET;
    private final List<PresentationContext> pcs = new ArrayList<>();

    public String getCalledAET() {
        return calledAET;
    }

    public void setCalledAET(String calledAET) {
        this.calledAET = calledAET;
    }

    public String getCallingAET() {
        return callingAET;
    }

    public void setCallingAET(String callingAET) {
        this.callingAET = callingAET;
    }

    /**
     * A repeated pcid is kept twice here; dcm4che3 throws IllegalStateException for a pcid already
     * added.
     */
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
}
