package com.lanmetro.projectiontypechecker.mp4Xmp;

import com.lanmetro.debugtools.DebugLog;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the projection of an MP4 video from its metadata: a spherical video carries a "sv3d" box
 * (Spherical Video V2) or the Spherical Video V1 XML ("GSpherical:Spherical" true) in a uuid box,
 * and some cameras write XMP with GPano:ProjectionType "equirectangular". All of these sit in the
 * movie box or in top-level uuid boxes.
 */
public class mp4XmpUtil {
    private static final int MAX_BOX = 16 * 1024 * 1024;

    /**
     * @return 1 for a 360-degree video, 0 for a flat one or a file that cannot be read
     */
    public static int getSphericalType(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            while (true) {
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                in.readFully(type);
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                }
                String name = new String(type, StandardCharsets.ISO_8859_1);
                if (size == 0) {
                    size = Long.MAX_VALUE;
                }
                long body = size - header;
                if ((name.equals("moov") || name.equals("uuid")) && body <= MAX_BOX) {
                    byte[] content = new byte[(int) body];
                    in.readFully(content);
                    if (isSpherical(new String(content, StandardCharsets.ISO_8859_1))) {
                        return 1;
                    }
                } else if (body < 0 || in.skip(body) < body) {
                    return 0;
                }
            }
        } catch (IOException e) {
            // the end of the file: no spherical metadata
            return 0;
        } catch (RuntimeException e) {
            DebugLog.log(e);
            return 0;
        }
    }

    static boolean isSpherical(String box) {
        return box.contains("sv3d")
                || box.matches("(?s).*GSpherical:Spherical>\\s*true.*")
                || box.matches("(?s).*GPano:ProjectionType\\s*(=\\s*\"|>)\\s*equirectangular.*");
    }
}
