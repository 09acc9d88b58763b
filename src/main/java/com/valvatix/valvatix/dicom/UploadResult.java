/*
 * Three public counters with no behaviour of their own; the upload code sets them.
 */
package com.valvatix.valvatix.dicom;

/**
 * Outcome of DicomFileScanner.upload: how many files were selected, and how many of them the
 * PACS stored or did not store.
 */
public class UploadResult {
    public int selectedCount;
    public int successCount;
    public int failureCount;
}
