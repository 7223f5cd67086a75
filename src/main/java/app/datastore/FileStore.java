/*
 * Concrete store bound to one file; all of its behaviour comes from FileStoreBase.
 */
package app.datastore;

import java.io.File;

public final class FileStore extends FileStoreBase {
    public FileStore(File file) {
        super(file);
    }
}
