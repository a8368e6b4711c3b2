/*
 * Reports a chapter generation error to the service's stateListener. When field is 0, the text
 * gets a fixed prefix and is reported at the service's current statusCode. Any other field value
 * reports the text unchanged at stage 3.
 */
package app.generator.callback;

import com.welvalia.generator.service.ChapterContentCallback;
import com.welvalia.generator.service.NovelGenerationService;

import androidx.activity.Helpers;

public final class ErrorTask implements Runnable {
    public final ChapterContentCallback holder;
    public final String text;
    public final int field;

    public ErrorTask(ChapterContentCallback holder, String text, int field) {
        this.field = field;
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (field) {
            case 0: {
                NovelGenerationService service = holder.service;
                NovelGenerationService.StateListener listener = service.stateListener;
                // statusCode is read when the task runs, not when it is built, so the error is
                // tagged with the stage the service is in at that moment.
                int stage = service.statusCode;
                String message = Helpers.concat("\u751f\u6210\u5931\u8d25 (API \u9519\u8bef): ", text);
                listener.onError(stage, message);
                return;
            }
            default: {
                holder.service.stateListener.onError(3, text);
                return;
            }
        }
    }
}
