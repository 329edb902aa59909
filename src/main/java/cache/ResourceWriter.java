package cache;

import java.io.IOException;
import java.io.OutputStream;

/** Write resources to an OutputStream. */
public interface ResourceWriter {

    /**
     * Writes the resource into the output stream.
     *
     * @param output the output stream to write into.
     */
    void writeTo(OutputStream output) throws IOException;
}
