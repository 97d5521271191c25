/*
 * An IOException subtype with an optional message and no added state.
 */
package unnamed;

import java.io.IOException;

public class FileException extends IOException {

    public FileException() {

    }

    public FileException(String msg) {
        super(msg);
    }
}
