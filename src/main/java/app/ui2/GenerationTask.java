package app.ui2;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.service.NovelGenerationService;

/**
 * 生成任务
 */
public final class GenerationTask implements TitleGenerator.AsyncContinuation {
    public final MainActivity.OutputTarget listener;

    public final NovelGenerationService service;
    public final NovelGenre genre;
    public final String title;
    public final String prompt;
    public final int targetWords;
    public final int chapterCount;

    /**
     * Argument order differs from field order: targetWords and chapterCount come before prompt.
     * TitleGenerator passes the setting as title, the chapter as targetWords, the book's total as
     * chapterCount and the previous summary as prompt.
     */
    public GenerationTask(NovelGenerationService service, NovelGenre genre, String title,
                          int targetWords, int chapterCount, String prompt,
                          MainActivity.OutputTarget listener) {
        this.service = service;
        this.genre = genre;
        this.title = title;
        this.targetWords = targetWords;
        this.chapterCount = chapterCount;
        this.prompt = prompt;
        this.listener = listener;
    }
}
