// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.data.Sequence): the items of an SQ
// element, each one a data set of its own.
package org.dcm4che3.data;

import java.util.ArrayList;

public class Sequence extends ArrayList<Attributes> {

    Sequence(int initialCapacity) {
        // Items get no parent link here, unlike dcm4che3's.
        super(initialCapacity);
    }
}
