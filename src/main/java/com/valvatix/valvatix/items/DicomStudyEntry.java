/*
 * Wraps the dcm4che Attributes of one worklist response and shows the patient name and patient ID,
 * two spaces apart, as its row text.
 */
package com.valvatix.valvatix.items;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;

/**
 * A worklist entry returned by the worklist server.
 */
public class DicomStudyEntry extends ItemAdapter.Item {
    public Attributes attributes;

    @Override
    public String toString() {
        return attributes.getString(Tag.PatientName) + "  " + attributes.getString(Tag.PatientID);
    }
}
