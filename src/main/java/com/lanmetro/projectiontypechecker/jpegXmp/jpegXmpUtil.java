package com.lanmetro.projectiontypechecker.jpegXmp;

import com.lanmetro.debugtools.DebugLog;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the projection of a JPEG photo from its XMP metadata (the APP1 segment named
 * http://ns.adobe.com/xap/1.0/): GPano:ProjectionType "equirectangular" is a 360-degree panorama.
 */
public class jpegXmpUtil {
    private static final String XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\0";

    /**
     * @return 1 for a 360-degree panorama, 0 for a flat photo or a file that cannot be read
     */
    public static int getPanoramaType(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readUnsignedShort() != 0xFFD8) {
                return 0;
            }
            while (true) {
                int marker = in.readUnsignedShort();
                if (marker == 0xFFDA || marker == 0xFFD9 || (marker & 0xFF00) != 0xFF00) {
                    return 0;
                }
                int length = in.readUnsignedShort();
                if (length < 2) {
                    return 0;
                }
                byte[] segment = new byte[length - 2];
                in.readFully(segment);
                String text = new String(segment, StandardCharsets.ISO_8859_1);
                if (marker == 0xFFE1 && text.startsWith(XMP_NAMESPACE)) {
                    return isEquirectangular(text) ? 1 : 0;
                }
            }
        } catch (IOException e) {
            DebugLog.log(e);
            return 0;
        }
    }

    /** The property may stand as an attribute or as an element. */
    static boolean isEquirectangular(String xmp) {
        return xmp.matches("(?s).*GPano:ProjectionType\\s*(=\\s*\"|>)\\s*equirectangular.*");
    }
}
