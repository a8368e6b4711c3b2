package app.generator.callback;

import com.welvalia.generator.MainActivity.GenerationListener;
import com.welvalia.generator.service.ChapterContentCallback;
import com.welvalia.generator.service.NovelGenerationService;

/**
 * Field 0 sends the text as a status at stage 3. Any other value delivers it as content at the
 * service's resultStage.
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
                ((GenerationListener) holder.service.listener).onStatus(3, text);
                return;
            }
            default: {
                NovelGenerationService service = holder.service;
                GenerationListener listener = (GenerationListener) service.listener;
                // resultStage is read at run time, so content goes to whatever stage is current
                // when the task executes.
                int stage = service.resultStage;
                listener.onContent(stage, text);
                return;
            }
        }
    }
}
