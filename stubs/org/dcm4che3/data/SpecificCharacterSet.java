// Stand-in for the dcm4che3 DICOM library (org.dcm4che3.data.SpecificCharacterSet): the character
// set named by (0008,0005) (PS3.3 C.12.1.1.2), for the single-byte and Unicode terms only;
// code extension (ISO 2022 escapes) is not handled.
package org.dcm4che3.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class SpecificCharacterSet {

    /** The default repertoire; read as ISO-8859-1 so that no byte is lost. */
    public static final SpecificCharacterSet ASCII = new SpecificCharacterSet(StandardCharsets.ISO_8859_1);

    private final Charset charset;

    private SpecificCharacterSet(Charset charset) {
        this.charset = charset;
    }

    /** The character set for a (0008,0005) value; its first value decides. */
    public static SpecificCharacterSet valueOf(String code) {
        if (code == null)
            return ASCII;
        int backslash = code.indexOf('\\');
        switch ((backslash < 0 ? code : code.substring(0, backslash)).trim()) {
            case "ISO_IR 192":
                return new SpecificCharacterSet(StandardCharsets.UTF_8);
            case "GB18030":
                return new SpecificCharacterSet(Charset.forName("GB18030"));
            case "GBK":
                return new SpecificCharacterSet(Charset.forName("GBK"));
            // Terms such as ISO_IR 101 or the ISO 2022 ones decode as ISO-8859-1 here, whereas
            // dcm4che3 maps each to its own character set.
            default:
                // ISO_IR 6 (ASCII), ISO_IR 100 (Latin-1) and anything not handled
                return ASCII;
        }
    }

    public byte[] encode(String s) {
        return s.getBytes(charset);
    }

    public String decode(byte[] b) {
        return new String(b, charset);
    }
}
