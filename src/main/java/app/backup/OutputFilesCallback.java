package app.backup;

import java.io.File;

public final class OutputFilesCallback {
    public final BackupFragment fragment;

    public final File tempFile;

    public final File tempDir;

    public final File sourceFile;

    /**
     * Holds three files for the owning fragment and adds no methods of its own: the downloaded
     * file, its decrypted copy (or null) and the zip to read.
     */
    public OutputFilesCallback(BackupFragment fragment, File file, File file2, File file3) {
        this.fragment = fragment;
        this.tempFile = file;
        this.tempDir = file2;
        this.sourceFile = file3;
    }
}
