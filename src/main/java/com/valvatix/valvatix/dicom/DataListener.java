package com.valvatix.valvatix.dicom;

import org.dcm4che3.data.Attributes;

/**
 * Receives the results of a worklist query (DicomFileScanner.queryWorklist), on the thread that
 * runs the query.
 */
public interface DataListener {

    /** One matching worklist entry (the identifier of a pending C-FIND response). */
    void onDataReceived(Attributes attr);

    /** The query failed (connection, association or a failure status); no more entries follow. */
    void onDicomError(Exception e);
}
