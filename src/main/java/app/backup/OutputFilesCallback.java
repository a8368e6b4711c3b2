package app.backup;

import app.ui2.DialogUtils;

import java.io.File;

public final class OutputFilesCallback implements DialogUtils.Marker {
    public final Constants owner;

    public final File mainFile;

    public final File backupFile;

    public final File tempFile;

    /**
     * Holds three files for the owning Constants and adds no methods of its own.
     */
    public OutputFilesCallback(Constants constants, File file, File file2, File file3) {
        this.owner = constants;
        this.mainFile = file;
        this.backupFile = file2;
        this.tempFile = file3;
    }
}
