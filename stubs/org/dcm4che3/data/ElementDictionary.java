// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.data.ElementDictionary): the VR of each
// tag in Tag (PS3.6), needed to read Implicit VR Little Endian, where the stream carries no VR.
package org.dcm4che3.data;

import java.util.HashMap;
import java.util.Map;

public final class ElementDictionary {

    private static final Map<Integer, VR> VRS = new HashMap<>();

    static {
        put(VR.UI, Tag.AffectedSOPClassUID, Tag.AffectedSOPInstanceUID, Tag.MediaStorageSOPClassUID,
                Tag.MediaStorageSOPInstanceUID, Tag.TransferSyntaxUID, Tag.ImplementationClassUID,
                Tag.SOPClassUID, Tag.SOPInstanceUID, Tag.StudyInstanceUID, Tag.SeriesInstanceUID);
        put(VR.US, Tag.CommandField, Tag.MessageID, Tag.MessageIDBeingRespondedTo, Tag.Priority,
                Tag.CommandDataSetType, Tag.Status, Tag.SamplesPerPixel, Tag.PlanarConfiguration, Tag.Rows,
                Tag.Columns, Tag.BitsAllocated, Tag.BitsStored, Tag.HighBit, Tag.PixelRepresentation);
        put(VR.LO, Tag.ErrorComment, Tag.PatientID, Tag.MedicalAlerts, Tag.Allergies,
                Tag.ScheduledProcedureStepDescription);
        put(VR.OB, Tag.FileMetaInformationVersion);
        put(VR.CS, Tag.SpecificCharacterSet, Tag.Modality, Tag.ConversionType, Tag.PatientSex,
                Tag.PatientOrientation, Tag.PhotometricInterpretation);
        put(VR.DA, Tag.StudyDate, Tag.PatientBirthDate, Tag.ScheduledProcedureStepStartDate);
        put(VR.TM, Tag.StudyTime, Tag.ScheduledProcedureStepStartTime);
        put(VR.SH, Tag.AccessionNumber, Tag.StudyID, Tag.ScheduledProcedureStepID, Tag.ScheduledStationName);
        put(VR.PN, Tag.ReferringPhysicianName, Tag.PatientName, Tag.RequestingPhysician,
                Tag.ScheduledPerformingPhysicianName);
        put(VR.IS, Tag.SeriesNumber, Tag.InstanceNumber);
        put(VR.SQ, Tag.ScheduledProcedureStepSequence);
        // Implicit VR Little Endian encodes Pixel Data as OW (PS3.5 A.1)
        put(VR.OW, Tag.PixelData);
    }

    private static void put(VR vr, int... tags) {
        for (int tag : tags)
            VRS.put(tag, vr);
    }

    private ElementDictionary() {
    }

    /** The VR of a tag; group lengths are UL, anything not listed is UN. */
    public static VR vrOf(int tag) {
        if ((tag & 0xFFFF) == 0)
            return VR.UL;
        VR vr = VRS.get(tag);
        // A tag not listed gives UN here, and Implicit VR reading then keeps its value as raw
        // bytes; dcm4che3's dictionary knows every PS3.6 tag, and its vrOf also takes a private
        // creator.
        return vr != null ? vr : VR.UN;
    }
}
