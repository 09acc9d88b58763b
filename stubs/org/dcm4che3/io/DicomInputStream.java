// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.io.DicomInputStream): decodes a Part-10
// file (preamble, "DICM", file meta information; PS3.10 7.1) or a bare data set or DIMSE command
// set, in Implicit or Explicit VR Little Endian (PS3.5 7), with defined or undefined lengths.
// Encapsulated (compressed) pixel data and other transfer syntaxes are not handled.
package org.dcm4che3.io;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.SpecificCharacterSet;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DicomInputStream implements Closeable {

    private static final int UNDEFINED_LENGTH = -1;
    // readAttributes bounds besides an end position
    private static final long UNTIL_EOF = -1;
    private static final long UNTIL_ITEM_DELIMITER = -2;

    private final InputStream in;
    private final boolean part10;
    private long pos;
    private boolean explicitVR;
    private String tsuid;
    private Attributes fmi;

    /** A Part-10 file; fails if the file has no "DICM" prefix after the 128-byte preamble. */
    public DicomInputStream(File file) throws IOException {
        in = new BufferedInputStream(new FileInputStream(file));
        part10 = true;
        byte[] prefix = readBytes(132);
        // Without the DICM prefix this throws, whereas dcm4che3 goes back to the first bytes,
        // guesses the transfer syntax of a stream without preamble, and fails only if it cannot.
        if (prefix[128] != 'D' || prefix[129] != 'I' || prefix[130] != 'C' || prefix[131] != 'M') {
            in.close();
            throw new IOException("Not a DICOM Part-10 file: " + file);
        }
    }

    /** A bare data set (or command set) in the given transfer syntax. */
    public DicomInputStream(InputStream in, String tsuid) throws IOException {
        this.in = in;
        part10 = false;
        this.tsuid = tsuid;
        explicitVR = DicomOutputStream.isExplicitVR(tsuid);
    }

    /** Group 0002 of a Part-10 file (read once; null for a bare stream). */
    public Attributes readFileMetaInformation() throws IOException {
        if (!part10 || fmi != null)
            return fmi;
        fmi = new Attributes();
        explicitVR = true;
        while (true) {
            // The file meta information ends where the group number changes
            in.mark(2);
            int group = in.read() | in.read() << 8;
            in.reset();
            if (group != 0x0002)
                break;
            readElement(fmi, readTag(), SpecificCharacterSet.ASCII);
        }
        tsuid = fmi.getString(Tag.TransferSyntaxUID);
        explicitVR = DicomOutputStream.isExplicitVR(tsuid);
        return fmi;
    }

    /** The data set up to the end of the stream (after the file meta information of a file). */
    public Attributes readDataset() throws IOException {
        readFileMetaInformation();
        Attributes dataset = new Attributes();
        readAttributes(dataset, UNTIL_EOF, SpecificCharacterSet.ASCII);
        return dataset;
    }

    /** A DIMSE command set, always Implicit VR Little Endian (PS3.7 6.3.1). */
    public Attributes readCommand() throws IOException {
        explicitVR = false;
        Attributes command = new Attributes();
        readAttributes(command, UNTIL_EOF, SpecificCharacterSet.ASCII);
        return command;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private void readAttributes(Attributes attrs, long end, SpecificCharacterSet cs) throws IOException {
        while (end < 0 || pos < end) {
            int tag;
            if (end == UNTIL_EOF) {
                int b = in.read();
                if (b < 0)
                    return;
                pos++;
                tag = (b | readUnsignedByte() << 8) << 16 | readUnsignedShort();
            } else {
                tag = readTag();
            }
            if (tag == Tag.ItemDelimitationItem) {
                readInt();
                if (end == UNTIL_ITEM_DELIMITER)
                    return;
                throw new IOException("Unexpected item delimiter");
            }
            // Text is decoded here, as it is read, with the character set in force at that point;
            // dcm4che3 keeps the bytes and decodes them on access with the data set's (0008,0005),
            // so text placed before that element comes out differently here.
            readElement(attrs, tag, cs);
            // Text after (0008,0005) in this data set is in the character set it names
            if (tag == Tag.SpecificCharacterSet)
                cs = SpecificCharacterSet.valueOf(attrs.getString(tag));
        }
    }

    private void readElement(Attributes attrs, int tag, SpecificCharacterSet cs) throws IOException {
        VR vr;
        int length;
        if (explicitVR) {
            vr = VR.valueOf(readUnsignedShort());
            if (vr.headerLength() == 8) {
                length = readUnsignedShort();
            } else {
                readUnsignedShort();
                length = readInt();
            }
        } else {
            vr = ElementDictionary.vrOf(tag);
            length = readInt();
        }
        if (vr == VR.SQ || length == UNDEFINED_LENGTH && vr == VR.UN) {
            // An unknown element of undefined length can only be a sequence
            readSequence(attrs.newSequence(tag, 1), length, cs);
        } else if (length == UNDEFINED_LENGTH) {
            // dcm4che3 reads an undefined-length value that is not a sequence as Fragments; this
            // stub throws for any VR.
            throw new IOException(String.format("Undefined length in (%04X,%04X) %s not supported",
                    tag >>> 16, tag & 0xFFFF, vr));
        } else {
            attrs.setValue(tag, vr, decode(vr, readBytes(length), cs));
        }
    }

    private void readSequence(Sequence seq, int length, SpecificCharacterSet cs) throws IOException {
        long end = length == UNDEFINED_LENGTH ? -1 : pos + (length & 0xFFFFFFFFL);
        while (end < 0 || pos < end) {
            int tag = readTag();
            int itemLength = readInt();
            if (tag == Tag.SequenceDelimitationItem)
                return;
            if (tag != Tag.Item)
                throw new IOException(String.format("Expected an item, found (%04X,%04X)", tag >>> 16, tag & 0xFFFF));
            Attributes item = new Attributes();
            seq.add(item);
            readAttributes(item, itemLength == UNDEFINED_LENGTH ? UNTIL_ITEM_DELIMITER
                    : pos + (itemLength & 0xFFFFFFFFL), cs);
        }
    }

    private static Object decode(VR vr, byte[] b, SpecificCharacterSet cs) {
        switch (vr.kind()) {
            case TEXT:
                return cs.decode(b);
            case INT16: {
                int[] v = new int[b.length / 2];
                for (int i = 0; i < v.length; i++) {
                    int u = (b[2 * i] & 0xFF) | (b[2 * i + 1] & 0xFF) << 8;
                    v[i] = vr == VR.SS ? (short) u : u;
                }
                return v;
            }
            case INT32: {
                int[] v = new int[b.length / 4];
                for (int i = 0; i < v.length; i++)
                    v[i] = (b[4 * i] & 0xFF) | (b[4 * i + 1] & 0xFF) << 8
                            | (b[4 * i + 2] & 0xFF) << 16 | (b[4 * i + 3] & 0xFF) << 24;
                return v;
            }
            default:
                return b;
        }
    }

    // Group then element, each 16-bit little endian
    private int readTag() throws IOException {
        return readUnsignedShort() << 16 | readUnsignedShort();
    }

    private int readInt() throws IOException {
        return readUnsignedShort() | readUnsignedShort() << 16;
    }

    private int readUnsignedShort() throws IOException {
        return readUnsignedByte() | readUnsignedByte() << 8;
    }

    private int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0)
            throw new EOFException();
        pos++;
        return b;
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] b = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(b, off, length - off);
            if (n < 0)
                throw new EOFException();
            off += n;
        }
        pos += length;
        return b;
    }
}
