package app.backup;

import app.ui2.DialogUtils;

import java.io.File;

public final class FilesReadyCallback implements DialogUtils.DialogAction {
    public final Constants owner;

    public final File firstFile;

    public final File secondFile;

    public FilesReadyCallback(Constants constants, File file, File file2) {
        this.owner = constants;
        this.firstFile = file;
        this.secondFile = file2;
    }

    /**
     * Confirming shares both files in one call, in firstFile then secondFile order.
     */
    @Override
    public final void onConfirm() {
        Constants.shareFiles(new File[]{this.firstFile, this.secondFile});
    }
}
