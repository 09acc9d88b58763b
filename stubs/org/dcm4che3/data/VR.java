// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.data.VR): the value representations
// of PS3.5 6.2, with what the encoder needs to know about each one.
package org.dcm4che3.data;

public enum VR {
    AE(Kind.TEXT, false), AS(Kind.TEXT, false), AT(Kind.BINARY, false), CS(Kind.TEXT, false),
    DA(Kind.TEXT, false), DS(Kind.TEXT, false), DT(Kind.TEXT, false), FD(Kind.BINARY, false),
    FL(Kind.BINARY, false), IS(Kind.TEXT, false), LO(Kind.TEXT, false), LT(Kind.TEXT, false),
    OB(Kind.BINARY, true), OD(Kind.BINARY, true), OF(Kind.BINARY, true), OL(Kind.BINARY, true),
    OV(Kind.BINARY, true), OW(Kind.BINARY, true), PN(Kind.TEXT, false), SH(Kind.TEXT, false),
    SL(Kind.INT32, false), SQ(Kind.SEQUENCE, true), SS(Kind.INT16, false), ST(Kind.TEXT, false),
    SV(Kind.BINARY, true), TM(Kind.TEXT, false), UC(Kind.TEXT, true), UI(Kind.TEXT, false),
    UL(Kind.INT32, false), UN(Kind.BINARY, true), UR(Kind.TEXT, true), US(Kind.INT16, false),
    UT(Kind.TEXT, true), UV(Kind.BINARY, true);

    /** How a value of this VR is held in Attributes: String, int[], byte[] or Sequence. */
    public enum Kind { TEXT, INT16, INT32, BINARY, SEQUENCE }

    private final Kind kind;
    // Explicit VR: 2 reserved bytes and a 32-bit length instead of a 16-bit length (PS3.5 7.1.2)
    private final boolean longLength;

    VR(Kind kind, boolean longLength) {
        this.kind = kind;
        this.longLength = longLength;
    }

    public Kind kind() {
        return kind;
    }

    /** Size of an explicit VR element header: 8 (16-bit length) or 12 (32-bit length). */
    public int headerLength() {
        return longLength ? 12 : 8;
    }

    /** UI values are padded with NUL, other text with a space, binary values with 0 (PS3.5 6.2). */
    public int paddingByte() {
        return kind == Kind.TEXT && this != UI ? ' ' : 0;
    }

    /** The two-character code as it stands in an explicit VR header (first char in the low byte). */
    public int code() {
        // dcm4che3 puts the first character in the high byte, to match its big-endian header read;
        // here it is the low byte, to match DicomInputStream's little-endian read.
        String s = name();
        return s.charAt(0) | s.charAt(1) << 8;
    }

    public static VR valueOf(int code) {
        for (VR vr : values())
            if (vr.code() == code)
                return vr;
        // An unknown VR is read like UN (PS3.5 6.2.2 note)
        return UN;
    }
}
