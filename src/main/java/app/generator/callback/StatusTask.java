package app.generator.callback;

import com.welvalia.generator.service.ChapterContentCallback;
import com.welvalia.generator.service.NovelGenerationService;

/**
 * Field 0 sends the text as a status at stage 3. Any other value delivers it as a progress
 * chunk with the service's currentChapterChars.
 */
public final class StatusTask implements Runnable {
    public final ChapterContentCallback holder;
    public final String text;
    public final int field;

    public StatusTask(ChapterContentCallback holder, String text, int field) {
        this.field = field;
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (field) {
            case 0: {
                holder.service.stateListener.onComplete(3, text);
                return;
            }
            default: {
                NovelGenerationService service = holder.service;
                NovelGenerationService.StateListener listener = service.stateListener;
                // currentChapterChars is read at run time, so the count is the one current when the
                // task executes.
                int chars = service.currentChapterChars;
                listener.onProgress(chars, text);
                return;
            }
        }
    }
}
