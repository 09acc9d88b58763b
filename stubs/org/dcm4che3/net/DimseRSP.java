// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.net.DimseRSP): the responses to one DIMSE
// request, read one at a time: a C-STORE has one, a C-FIND one per match (pending) plus a final.
package org.dcm4che3.net;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

import java.io.IOException;

/**
 * A class without cancel(); in dcm4che3, DimseRSP is an interface whose cancel stops a C-FIND
 * early.
 */
public class DimseRSP {

    private final Association as;
    private final int msgId;
    private Attributes command;
    private Attributes dataset;
    private boolean finished;

    DimseRSP(Association as, int msgId) {
        this.as = as;
        this.msgId = msgId;
    }

    /** Reads the next response; false once the final (non-pending) response has been read. */
    public boolean next() throws IOException {
        if (finished)
            return false;
        Attributes[] message = as.readMessage();
        command = message[0];
        dataset = message[1];
        if (command.getInt(Tag.MessageIDBeingRespondedTo, -1) != msgId)
            throw new IOException("Response to another message: " + command.getInt(Tag.MessageIDBeingRespondedTo, -1));
        finished = !Status.isPending(command.getInt(Tag.Status, -1));
        return true;
    }

    public Attributes getCommand() {
        return command;
    }

    /** The response's data set (a C-FIND match), or null when it has none. */
    public Attributes getDataset() {
        return dataset;
    }
}
