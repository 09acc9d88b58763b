// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.net.Association): an association with a
// remote application entity over TCP, as requestor (SCU) only, with one request outstanding at a
// time. Upper layer protocol of PS3.8 (A-ASSOCIATE, P-DATA-TF, A-RELEASE, A-ABORT PDUs; PDU
// fields big endian) carrying DIMSE messages of PS3.7 (C-STORE and C-FIND requests).
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Implementation;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.pdu.AAbort;
import org.dcm4che3.net.pdu.AAssociateAC;
import org.dcm4che3.net.pdu.AAssociateRJ;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.PresentationContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Association {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 30000;
    // Largest P-DATA-TF PDU this side receives, announced in the request
    private static final int MAX_PDU_LENGTH = 16384;

    // PDU types (PS3.8 9.3.1)
    private static final int A_ASSOCIATE_RQ = 0x01;
    private static final int A_ASSOCIATE_AC = 0x02;
    private static final int A_ASSOCIATE_RJ = 0x03;
    private static final int P_DATA_TF = 0x04;
    private static final int A_RELEASE_RQ = 0x05;
    private static final int A_RELEASE_RP = 0x06;
    private static final int A_ABORT = 0x07;

    // DIMSE command fields (PS3.7 E.1) and "no data set" (CommandDataSetType)
    private static final int C_STORE_RQ = 0x0001;
    private static final int C_FIND_RQ = 0x0020;
    private static final int NO_DATASET = 0x0101;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final AAssociateRQ rq;
    private final AAssociateAC ac;
    private int messageID;
    // The P-DATA-TF PDU being read and how far
    private byte[] pdu = new byte[0];
    private int pduOffset;

    private Association(Socket socket, AAssociateRQ rq) throws IOException {
        this.socket = socket;
        this.rq = rq;
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        writePDU(A_ASSOCIATE_RQ, encodeRQ(rq));
        int type = readPDU();
        if (type == A_ASSOCIATE_RJ)
            throw new AAssociateRJ(pdu[1] & 0xFF, pdu[2] & 0xFF, pdu[3] & 0xFF);
        if (type == A_ABORT)
            throw new AAbort(pdu[2] & 0xFF, pdu[3] & 0xFF);
        if (type != A_ASSOCIATE_AC)
            throw new IOException("Unexpected PDU type " + type + " in answer to A-ASSOCIATE-RQ");
        ac = decodeAC(pdu);
        pdu = new byte[0];
    }

    /** Opens a TCP connection to host:port and negotiates the association rq proposes. */
    public static Association connect(String host, int port, AAssociateRQ rq) throws IOException {
        // dcm4che3's Association has no static connect: it is opened through
        // ApplicationEntity.connect with Connection settings and a device executor. This one takes
        // a host and port and fixes a 5 s connect timeout and a 30 s read timeout.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            return new Association(socket, rq);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** The transfer syntaxes the peer accepted for an abstract syntax (SOP class). */
    public Set<String> getTransferSyntaxesFor(String cuid) {
        Set<String> tss = new LinkedHashSet<>();
        for (PresentationContext pc : ac.getPresentationContexts()) {
            PresentationContext proposed = rq.getPresentationContext(pc.getPCID());
            if (pc.isAccepted() && proposed != null && cuid.equals(proposed.getAbstractSyntax()))
                tss.add(pc.getTransferSyntax());
        }
        return tss;
    }

    /** Sends a C-STORE-RQ with the data set; its one response follows through next(). */
    public DimseRSP cstore(String cuid, String iuid, int priority, Attributes data, String tsuid)
            throws IOException {
        // dcm4che3's cstore takes the data set as a DataWriter and returns once it is sent, with
        // responses read on the association's own thread. Here the data set is encoded whole in
        // memory, and responses are read only when the caller calls next().
        Attributes cmd = newRequest(C_STORE_RQ, cuid, priority);
        cmd.setString(Tag.AffectedSOPInstanceUID, VR.UI, iuid);
        writeMessage(pcidFor(cuid, tsuid), cmd, data, tsuid);
        return new DimseRSP(this, messageID);
    }

    /** Sends a C-FIND-RQ with the query keys; the matches and the final status follow through next(). */
    public DimseRSP cfind(String cuid, int priority, Attributes keys, String tsuid) throws IOException {
        // Unlike dcm4che3's cfind, there is no autoCancel argument and no way to send a C-CANCEL.
        // Unread matches stay on the connection ahead of any later response, so next() for a later
        // request then throws on the other message ID.
        Attributes cmd = newRequest(C_FIND_RQ, cuid, priority);
        writeMessage(pcidFor(cuid, tsuid), cmd, keys, tsuid);
        return new DimseRSP(this, messageID);
    }

    /** A-RELEASE-RQ, waits for the A-RELEASE-RP, closes the connection. */
    public void release() throws IOException {
        try {
            writePDU(A_RELEASE_RQ, new byte[4]);
            int type;
            // Any P-DATA still under way is dropped
            while ((type = readPDU()) != A_RELEASE_RP) {
                if (type == A_ABORT)
                    throw new AAbort(pdu[2] & 0xFF, pdu[3] & 0xFF);
            }
        } finally {
            socket.close();
        }
    }

    /** A-ABORT (from the service user) and close; never fails. */
    public void abort() {
        try {
            writePDU(A_ABORT, new byte[4]);
        } catch (IOException ignored) {
            // the connection is gone already
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private Attributes newRequest(int commandField, String cuid, int priority) {
        Attributes cmd = new Attributes();
        cmd.setString(Tag.AffectedSOPClassUID, VR.UI, cuid);
        cmd.setInt(Tag.CommandField, VR.US, commandField);
        messageID = (messageID + 1) & 0xFFFF;
        cmd.setInt(Tag.MessageID, VR.US, messageID);
        cmd.setInt(Tag.Priority, VR.US, priority);
        cmd.setInt(Tag.CommandDataSetType, VR.US, 0);
        return cmd;
    }

    private int pcidFor(String cuid, String tsuid) throws IOException {
        for (PresentationContext pc : ac.getPresentationContexts()) {
            PresentationContext proposed = rq.getPresentationContext(pc.getPCID());
            if (pc.isAccepted() && proposed != null && cuid.equals(proposed.getAbstractSyntax())
                    && tsuid.equals(pc.getTransferSyntax()))
                return pc.getPCID();
        }
        // A plain IOException where dcm4che3 throws NoPresentationContextException.
        throw new IOException("No accepted presentation context for " + cuid + " with " + tsuid);
    }

    // Command (Implicit VR LE) then data set (the context's transfer syntax), each in P-DATA-TF PDUs
    private void writeMessage(int pcid, Attributes cmd, Attributes data, String tsuid) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DicomOutputStream(bytes, UID.ImplicitVRLittleEndian).writeCommand(cmd);
        writePData(pcid, true, bytes.toByteArray());
        bytes.reset();
        new DicomOutputStream(bytes, tsuid).writeDataset(null, data);
        writePData(pcid, false, bytes.toByteArray());
    }

    // Splits a command or data set into PDVs that fit the peer's maximum PDU length (PS3.8 9.3.5)
    private void writePData(int pcid, boolean command, byte[] value) throws IOException {
        int max = ac.getMaxPDULength() == 0 ? value.length : ac.getMaxPDULength() - 6;
        int off = 0;
        do {
            int n = Math.min(max, value.length - off);
            boolean last = off + n == value.length;
            out.writeByte(P_DATA_TF);
            out.writeByte(0);
            out.writeInt(6 + n);
            out.writeInt(2 + n);
            out.writeByte(pcid);
            // Message control header: bit 0 command, bit 1 last fragment
            out.writeByte((command ? 1 : 0) | (last ? 2 : 0));
            out.write(value, off, n);
            off += n;
        } while (off < value.length);
        out.flush();
    }

    /** Reads the next DIMSE message: {command, data set or null}. */
    Attributes[] readMessage() throws IOException {
        ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
        Attributes command = null;
        while (true) {
            if (pduOffset >= pdu.length) {
                int type = readPDU();
                if (type == A_ABORT)
                    throw new AAbort(pdu[2] & 0xFF, pdu[3] & 0xFF);
                if (type != P_DATA_TF)
                    throw new IOException("Unexpected PDU type " + type + " while waiting for a response");
            }
            int length = readInt(pdu, pduOffset);
            int pcid = pdu[pduOffset + 4] & 0xFF;
            int control = pdu[pduOffset + 5];
            boolean isCommand = (control & 1) != 0;
            (isCommand ? commandBytes : dataBytes).write(pdu, pduOffset + 6, length - 2);
            pduOffset += 4 + length;
            if ((control & 2) == 0)
                continue;
            if (isCommand) {
                command = new DicomInputStream(new ByteArrayInputStream(commandBytes.toByteArray()),
                        UID.ImplicitVRLittleEndian).readCommand();
                if (command.getInt(Tag.CommandDataSetType, 0) == NO_DATASET)
                    return new Attributes[]{command, null};
            } else {
                if (command == null)
                    throw new IOException("Data set before its command");
                String tsuid = ac.getPresentationContext(pcid).getTransferSyntax();
                Attributes data = new DicomInputStream(new ByteArrayInputStream(dataBytes.toByteArray()),
                        tsuid).readDataset();
                return new Attributes[]{command, data};
            }
        }
    }

    private void writePDU(int type, byte[] body) throws IOException {
        out.writeByte(type);
        out.writeByte(0);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    // Reads a whole PDU into pdu (its body) and returns its type
    private int readPDU() throws IOException {
        int type = in.readUnsignedByte();
        // An unknown PDU type means the peer does not speak DICOM (PS3.8 9.3.1): do not read on
        if (type < A_ASSOCIATE_RQ || type > A_ABORT)
            throw new IOException("Not a DICOM peer: PDU type " + type);
        in.readUnsignedByte();
        pdu = new byte[in.readInt()];
        in.readFully(pdu);
        pduOffset = 0;
        return type;
    }

    // A-ASSOCIATE-RQ body (PS3.8 9.3.2)
    private static byte[] encodeRQ(AAssociateRQ rq) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeShort(1); // protocol version
        body.writeShort(0);
        body.write(aeTitle(rq.getCalledAET()));
        body.write(aeTitle(rq.getCallingAET()));
        body.write(new byte[32]);
        writeItem(body, 0x10, ascii(UID.DICOMApplicationContext));
        for (PresentationContext pc : rq.getPresentationContexts()) {
            ByteArrayOutputStream item = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(item);
            d.writeByte(pc.getPCID());
            d.write(new byte[3]);
            writeItem(d, 0x30, ascii(pc.getAbstractSyntax()));
            for (String ts : pc.getTransferSyntaxes())
                writeItem(d, 0x40, ascii(ts));
            writeItem(body, 0x20, item.toByteArray());
        }
        ByteArrayOutputStream user = new ByteArrayOutputStream();
        DataOutputStream u = new DataOutputStream(user);
        writeItem(u, 0x51, ByteBuffer.allocate(4).putInt(MAX_PDU_LENGTH).array());
        writeItem(u, 0x52, ascii(Implementation.getClassUID()));
        writeItem(body, 0x50, user.toByteArray());
        return bytes.toByteArray();
    }

    // A-ASSOCIATE-AC body (PS3.8 9.3.3): the fixed fields mirror the request; then the items
    private static AAssociateAC decodeAC(byte[] b) {
        AAssociateAC ac = new AAssociateAC();
        int off = 68;
        while (off + 4 <= b.length) {
            int type = b[off] & 0xFF;
            int length = readShort(b, off + 2);
            int start = off + 4;
            if (type == 0x21) {
                // pcid, reserved, result, reserved, then one transfer syntax sub-item
                String ts = null;
                for (int sub = start + 4; sub + 4 <= start + length; sub += 4 + readShort(b, sub + 2))
                    if ((b[sub] & 0xFF) == 0x40)
                        ts = uid(b, sub + 4, readShort(b, sub + 2));
                ac.addPresentationContext(new PresentationContext(b[start] & 0xFF, b[start + 2] & 0xFF, ts));
            } else if (type == 0x50) {
                for (int sub = start; sub + 4 <= start + length; sub += 4 + readShort(b, sub + 2))
                    if ((b[sub] & 0xFF) == 0x51)
                        ac.setMaxPDULength(readInt(b, sub + 4));
            }
            off = start + length;
        }
        return ac;
    }

    private static void writeItem(OutputStream o, int type, byte[] value) throws IOException {
        DataOutputStream d = new DataOutputStream(o);
        d.writeByte(type);
        d.writeByte(0);
        d.writeShort(value.length);
        d.write(value);
    }

    // 16 characters, padded with spaces
    private static byte[] aeTitle(String aet) throws IOException {
        if (aet == null || aet.trim().isEmpty() || aet.length() > 16)
            throw new IOException("Invalid AE title: \"" + aet + "\"");
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) ' ');
        byte[] s = ascii(aet);
        System.arraycopy(s, 0, b, 0, s.length);
        return b;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    // Some peers pad UIDs in PDUs with NUL or a space
    private static String uid(byte[] b, int off, int length) {
        String s = new String(b, off, length, StandardCharsets.US_ASCII);
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == 0 || s.charAt(end - 1) == ' '))
            end--;
        return s.substring(0, end);
    }

    private static int readShort(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | b[off + 1] & 0xFF;
    }

    private static int readInt(byte[] b, int off) {
        return readShort(b, off) << 16 | readShort(b, off + 2);
    }
}
