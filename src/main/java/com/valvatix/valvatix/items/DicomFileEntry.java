/*
 * Holds a file path and shows only the part after the last '/' as the row text.
 */
package com.valvatix.valvatix.items;

/**
 * A DICOM file in the app's dcm folder, as listed in the DICOM popup.
 */
public class DicomFileEntry extends ItemAdapter.Item {
    public String path;

    @Override
    public String toString() {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
