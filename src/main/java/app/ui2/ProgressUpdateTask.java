/*
 * Carries one progress snapshot of an update download. When run, it pushes that snapshot to the
 * owner's notification and, if a listener is set, to the dialog's progress bar and text.
 */
package app.ui2;

public final class ProgressUpdateTask implements Runnable {
    public final DownloadCallback task;
    public final int progress;
    public final long total;
    public final UpdateManager.DownloadListener2 listener;

    public ProgressUpdateTask(DownloadCallback task, int progress, long total, UpdateManager.DownloadListener2 listener) {
        this.task = task;
        this.progress = progress;
        this.total = total;
        this.listener = listener;
    }

    @Override
    public void run() {
        DownloadCallback t = task;
        int p = progress;
        long tot = total;
        UpdateManager.DownloadListener2 l = listener;
        t.owner.updateProgress(p, tot);
        if (l != null) {
            // A non-null listener must be a DownloadDialogListener for this cast. Its views are
            // null-checked because onFailure clears them.
            DownloadDialogListener dl = (DownloadDialogListener) l;
            if (dl.owner.progressBar != null) {
                dl.owner.progressBar.setProgress(p);
            }
            if (dl.owner.progressText != null) {
                String progressMsg = "";
                if (tot > 0) {
                    // For tot 10,485,760 bytes and p 50 this gives 5.0 MB / 10.0 MB (50%). When
                    // tot is 0, only the percentage is shown.
                    double downloaded = tot * p / 100.0 / (1024 * 1024);
                    double totalMB = tot / (1024.0 * 1024.0);
                    progressMsg = String.format("%.1f MB / %.1f MB", new Object[]{downloaded, totalMB});
                }
                dl.owner.progressText.setText(progressMsg + " (" + p + "%)");
            }
        }
    }
}
