// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.io.DicomOutputStream): encodes data sets
// in Implicit or Explicit VR Little Endian (PS3.5 7), as a Part-10 file with preamble and file
// meta information (PS3.10 7.1) or bare, for the network. Sequences and items are written with
// undefined length and delimiters.
package org.dcm4che3.io;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DicomOutputStream implements Closeable {

    private static final int UNDEFINED_LENGTH = -1;

    private final OutputStream out;
    private boolean explicitVR;

    /** A Part-10 file: writeDataset must be given the file meta information. */
    public DicomOutputStream(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
    }

    /** A bare data set stream in the given transfer syntax (no preamble, no group 0002). */
    public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
        this.out = out;
        explicitVR = isExplicitVR(tsuid);
    }

    static boolean isExplicitVR(String tsuid) throws IOException {
        if (UID.ExplicitVRLittleEndian.equals(tsuid))
            return true;
        if (UID.ImplicitVRLittleEndian.equals(tsuid))
            return false;
        // Only Implicit and Explicit VR Little Endian are written here; any other transfer syntax
        // ends in this IOException, including Explicit VR Big Endian and the deflated syntax,
        // which dcm4che3 encodes.
        throw new IOException("Transfer syntax not supported: " + tsuid);
    }

    /**
     * Writes the preamble, "DICM" and fmi (when fmi is not null; the data set then follows in the
     * transfer syntax fmi names), then the data set.
     */
    public void writeDataset(Attributes fmi, Attributes dataset) throws IOException {
        if (fmi != null) {
            out.write(new byte[128]);
            out.write(new byte[]{'D', 'I', 'C', 'M'});
            explicitVR = true;
            writeGroup(fmi, Tag.FileMetaInformationGroupLength);
            explicitVR = isExplicitVR(fmi.getString(Tag.TransferSyntaxUID));
        }
        writeAttributes(out, dataset, charsetOf(dataset, SpecificCharacterSet.ASCII));
        out.flush();
    }

    /** Writes a DIMSE command set: Implicit VR Little Endian with its group length (PS3.7 6.3.1). */
    public void writeCommand(Attributes command) throws IOException {
        explicitVR = false;
        writeGroup(command, Tag.CommandGroupLength);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    // Writes a group preceded by its group length element (value = bytes that follow it)
    private void writeGroup(Attributes group, int groupLengthTag) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int tag : group.tags())
            if (tag != groupLengthTag)
                writeElement(body, tag, group.getVR(tag), group.getValue(tag), SpecificCharacterSet.ASCII);
        writeHeader(out, groupLengthTag, VR.UL, 4);
        writeInt(out, body.size());
        body.writeTo(out);
    }

    private void writeAttributes(OutputStream o, Attributes attrs, SpecificCharacterSet cs) throws IOException {
        for (int tag : attrs.tags())
            writeElement(o, tag, attrs.getVR(tag), attrs.getValue(tag), cs);
    }

    private void writeElement(OutputStream o, int tag, VR vr, Object value, SpecificCharacterSet cs)
            throws IOException {
        if (vr == VR.SQ) {
            writeHeader(o, tag, vr, UNDEFINED_LENGTH);
            if (value != null) {
                for (Attributes item : (Sequence) value) {
                    writeTag(o, Tag.Item);
                    writeInt(o, UNDEFINED_LENGTH);
                    writeAttributes(o, item, charsetOf(item, cs));
                    writeTag(o, Tag.ItemDelimitationItem);
                    writeInt(o, 0);
                }
            }
            writeTag(o, Tag.SequenceDelimitationItem);
            writeInt(o, 0);
            return;
        }
        byte[] b = encode(vr, value, cs);
        int padded = b.length + (b.length & 1);
        writeHeader(o, tag, vr, padded);
        o.write(b);
        if (padded != b.length)
            o.write(vr.paddingByte());
    }

    private static byte[] encode(VR vr, Object value, SpecificCharacterSet cs) {
        if (value == null)
            return new byte[0];
        switch (vr.kind()) {
            case TEXT:
                return cs.encode((String) value);
            case INT16:
            case INT32: {
                int[] v = (int[]) value;
                int size = vr.kind() == VR.Kind.INT16 ? 2 : 4;
                byte[] b = new byte[v.length * size];
                for (int i = 0; i < v.length; i++)
                    for (int j = 0; j < size; j++)
                        b[i * size + j] = (byte) (v[i] >> (8 * j));
                return b;
            }
            default:
                return (byte[]) value;
        }
    }

    private void writeHeader(OutputStream o, int tag, VR vr, int length) throws IOException {
        writeTag(o, tag);
        if (!explicitVR) {
            writeInt(o, length);
        } else if (vr.headerLength() == 8) {
            writeShort(o, vr.code());
            writeShort(o, length);
        } else {
            writeShort(o, vr.code());
            writeShort(o, 0);
            writeInt(o, length);
        }
    }

    // A tag is written as group then element, each 16-bit little endian
    private static void writeTag(OutputStream o, int tag) throws IOException {
        writeShort(o, tag >>> 16);
        writeShort(o, tag);
    }

    private static void writeInt(OutputStream o, int v) throws IOException {
        writeShort(o, v);
        writeShort(o, v >>> 16);
    }

    private static void writeShort(OutputStream o, int v) throws IOException {
        o.write(v);
        o.write(v >> 8);
    }

    private static SpecificCharacterSet charsetOf(Attributes attrs, SpecificCharacterSet inherited) {
        return attrs.contains(Tag.SpecificCharacterSet)
                ? SpecificCharacterSet.valueOf(attrs.getString(Tag.SpecificCharacterSet))
                : inherited;
    }
}
