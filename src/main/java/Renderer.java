/*
 * Draws sprites by code range through BitmapFont or the client held in host, and opens resource
 * streams. dispatchDraw maps each code to one drawing routine and passes the code less its range
 * base. openStream resolves a path against TrigTables.baseUrl when that is set and reads the local
 * file otherwise.
 */
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

final class Renderer extends BitmapFont {

    final void dispatchDraw(int left, int top, int right, int bottom, int width, int height, int code, int flag) {
        try {
            dispatchCount++;
            if (flag > -46) {
                dispatchDraw(117, -120, -31, -126, -104, 30, -112, 84);
            }
            // Codes of 50000 and up, 40000–49999, 20000–39999 and 5000–19999 go to host with the
            // base subtracted, and codes below 5000 go to BitmapFont.drawSprite unchanged; code
            // 23456 reaches drawSpriteRange20000 as 3456. ~code > -40001 reads code < 40000, and
            // ~code <= -20001 reads code >= 20000. host must be set before any code of 5000 or
            // more.
            if (code >= 50000) {
                host.drawSpriteRange50000(15060, left, bottom, right, height, -50000 + code, top);
                return;
            }
            if (~code > -40001) {
                if (~code <= -20001) {
                    host.drawSpriteRange20000(top, -113, code - 20000, right, width, height, bottom, left);
                    return;
                }
                if (code < 5000) {
                    super.drawSprite(code, bottom, true, right, left, top);
                    return;
                }
                host.drawSpriteRange5000((byte)-93, top, code - 5000, width, height, right, left, bottom);
            } else {
                host.drawSpriteRange40000(0, bottom, left, right, -40000 + code, top, height);
            }
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("m.D(").append(left).append(',').append(top).append(',').append(right).append(',').append(bottom).append(',').append(width).append(',').append(height).append(',').append(code).append(',').append(flag).append(')').toString());
        }
    }

    /**
     * Only RuntimeException is wrapped; an IOException from opening the URL or the file reaches
     * the caller unchanged.
     */
    static final InputStream openStream(String path, int mode) throws IOException {
        try {
            openCount++;
            InputStream stream;
            // remote base URL first, local file otherwise
            open: {
                if (TrigTables.baseUrl != null) {
                    // The path is resolved against TrigTables.baseUrl by java.net.URL rules, so an
                    // absolute URL in path replaces the base.
                    stream = new URL(TrigTables.baseUrl, path).openStream();
                    if (!client.controlFlag) {
                        break open;
                    }
                }
                stream = new BufferedInputStream(new FileInputStream(path));
            }
            if (mode < 5) return null;
            return stream;
        } catch (RuntimeException err) {
            throw Errors.wrapError(err, new StringBuffer("m.MB(").append(path != null ? "{...}" : "null").append(',').append(mode).append(')').toString());
        }
    }
    client host;

    Renderer(int width, int height, int spriteCount, Component component) {
        super(width, height, spriteCount, component);
    }

    static int openCount;
    static int spareCount = 0;
    static int dispatchCount;
}
