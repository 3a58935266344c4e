/*
 * Supplies an image's input stream on demand, together with its path.
 */
package com.caldanor.cbhycp.plugins.image.luban;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {
    InputStream open() throws IOException;

    String getPath();
}
