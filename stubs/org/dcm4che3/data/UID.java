// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.data.UID): the UIDs (PS3.6 Annex A)
// that the app's DICOM code uses.
package org.dcm4che3.data;

public final class UID {

    private UID() {
    }

    /**
     * dcm4che3's UID lists every PS3.6 UID; only these exist here.
     */
    public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
    public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
    public static final String DICOMApplicationContext = "1.2.840.10008.3.1.1.1";
    public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
    public static final String ModalityWorklistInformationModelFind = "1.2.840.10008.5.1.4.31";
}
