// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.data.Attributes): a data set, i.e. data
// elements kept in tag order, each with its VR and value (String for text VRs, int[] for
// US/SS/UL/SL, byte[] for the other binary VRs, Sequence for SQ). Text values are held decoded;
// the character set is applied by DicomInputStream and DicomOutputStream.
package org.dcm4che3.data;

import java.util.TreeMap;

public class Attributes {

    private static final class Element {
        final VR vr;
        final Object value;

        Element(VR vr, Object value) {
            this.vr = vr;
            this.value = value;
        }
    }

    // Tags compare as unsigned numbers: (FFFE,xxxx) sorts after (7FE0,0010)
    private final TreeMap<Integer, Element> elements =
            new TreeMap<>((a, b) -> Integer.compare(a + Integer.MIN_VALUE, b + Integer.MIN_VALUE));

    public boolean contains(int tag) {
        return elements.containsKey(tag);
    }

    /** The tags present, in ascending (encoding) order. */
    public int[] tags() {
        int[] tags = new int[elements.size()];
        int i = 0;
        for (Integer tag : elements.keySet())
            tags[i++] = tag;
        return tags;
    }

    public VR getVR(int tag) {
        Element e = elements.get(tag);
        return e != null ? e.vr : null;
    }

    /** The raw value: String, int[], byte[], Sequence, or null for an empty element. */
    public Object getValue(int tag) {
        // Text read from a stream is already a String here; dcm4che3 may hand back the undecoded
        // byte[] until the value has been read as text.
        Element e = elements.get(tag);
        return e != null ? e.value : null;
    }

    /**
     * The first value of the element as text, without padding; null if the element is absent or
     * empty. LT, ST, UT and UR hold a single value that may contain a backslash.
     */
    public String getString(int tag) {
        Element e = elements.get(tag);
        if (e == null || e.value == null)
            return null;
        String s;
        switch (e.vr.kind()) {
            case TEXT:
                s = (String) e.value;
                if (e.vr == VR.LT || e.vr == VR.ST || e.vr == VR.UT || e.vr == VR.UR) {
                    s = stripTrailing(s);
                } else {
                    int backslash = s.indexOf('\\');
                    if (backslash >= 0)
                        s = s.substring(0, backslash);
                    s = stripTrailing(s).trim();
                }
                break;
            case INT16:
            case INT32:
                int[] v = (int[]) e.value;
                if (v.length == 0)
                    return null;
                s = e.vr == VR.UL ? Long.toString(v[0] & 0xFFFFFFFFL) : Integer.toString(v[0]);
                break;
            default:
                return null;
        }
        return s.isEmpty() ? null : s;
    }

    /** The first value of a US, SS, UL, SL or IS element, or defVal if absent or empty. */
    public int getInt(int tag, int defVal) {
        Element e = elements.get(tag);
        if (e == null || e.value == null)
            return defVal;
        if (e.value instanceof int[]) {
            int[] v = (int[]) e.value;
            return v.length > 0 ? v[0] : defVal;
        }
        String s = e.vr == VR.IS ? getString(tag) : null;
        return s != null ? Integer.parseInt(s) : defVal;
    }

    public Sequence getSequence(int tag) {
        Object value = getValue(tag);
        return value instanceof Sequence ? (Sequence) value : null;
    }

    /** Sets a text element; null gives an empty element (a universal key in a query). */
    public void setString(int tag, VR vr, String value) {
        checkKind(vr, VR.Kind.TEXT);
        elements.put(tag, new Element(vr, value));
    }

    public void setInt(int tag, VR vr, int... values) {
        // IS is refused here, while dcm4che3 accepts setInt with IS and stores the numbers as
        // text.
        if (vr.kind() != VR.Kind.INT16 && vr.kind() != VR.Kind.INT32)
            throw new IllegalArgumentException(vr + " does not hold integers");
        elements.put(tag, new Element(vr, values));
    }

    public void setBytes(int tag, VR vr, byte[] b) {
        checkKind(vr, VR.Kind.BINARY);
        elements.put(tag, new Element(vr, b));
    }

    /** Puts an empty SQ element under tag and returns its item list. */
    public Sequence newSequence(int tag, int initialCapacity) {
        Sequence seq = new Sequence(initialCapacity);
        elements.put(tag, new Element(VR.SQ, seq));
        return seq;
    }

    /** Puts a value as held by Attributes (see getValue); used by the readers. */
    public void setValue(int tag, VR vr, Object value) {
        elements.put(tag, new Element(vr, value));
    }

    /** File meta information (group 0002, PS3.10 7.1) for a SOP instance stored in a file. */
    public static Attributes createFileMetaInformation(String iuid, String cuid, String tsuid) {
        // dcm4che3 also writes Implementation Version Name (0002,0013) here; this stub leaves it
        // out.
        Attributes fmi = new Attributes();
        fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[]{0, 1});
        fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, cuid);
        fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
        fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
        fmi.setString(Tag.ImplementationClassUID, VR.UI, Implementation.getClassUID());
        return fmi;
    }

    private static void checkKind(VR vr, VR.Kind kind) {
        if (vr.kind() != kind)
            throw new IllegalArgumentException(vr + " is not " + kind);
    }

    private static String stripTrailing(String s) {
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0))
            end--;
        return s.substring(0, end);
    }
}
