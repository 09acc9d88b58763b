// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.net.pdu.PresentationContext): a
// presentation context as proposed in an A-ASSOCIATE-RQ (abstract syntax and transfer syntaxes)
// or answered in an A-ASSOCIATE-AC (result and the one transfer syntax chosen) (PS3.8 9.3.2.2,
// 9.3.3.2).
package org.dcm4che3.net.pdu;

public class PresentationContext {

    /**
     * dcm4che3 also names the rejection results (USER_REJECTION, PROVIDER_REJECTION,
     * ABSTRACT_SYNTAX_NOT_SUPPORTED, TRANSFER_SYNTAX_NOT_SUPPORTED); only acceptance is named
     * here.
     */
    public static final int ACCEPTANCE = 0;

    private final int pcid;
    private final int result;
    private final String abstractSyntax;
    private final String[] transferSyntaxes;

    /** A proposed context; pcid is odd, 1..255. */
    public PresentationContext(int pcid, String abstractSyntax, String... transferSyntaxes) {
        this(pcid, 0, abstractSyntax, transferSyntaxes);
    }

    /** An answered context; the abstract syntax is not repeated in the answer. */
    public PresentationContext(int pcid, int result, String transferSyntax) {
        this(pcid, result, null, transferSyntax);
    }

    private PresentationContext(int pcid, int result, String abstractSyntax, String... transferSyntaxes) {
        this.pcid = pcid;
        this.result = result;
        this.abstractSyntax = abstractSyntax;
        this.transferSyntaxes = transferSyntaxes;
    }

    public int getPCID() {
        return pcid;
    }

    public boolean isAccepted() {
        return result == ACCEPTANCE;
    }

    public String getAbstractSyntax() {
        return abstractSyntax;
    }

    public String[] getTransferSyntaxes() {
        return transferSyntaxes;
    }

    public String getTransferSyntax() {
        return transferSyntaxes.length > 0 ? transferSyntaxes[0] : null;
    }
}
