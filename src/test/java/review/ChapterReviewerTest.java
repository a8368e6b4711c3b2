package review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChapterReviewerTest {
    @Test
    public void similarityAndScoreDecideTheReview() {
        assertEquals(1.0, ChapterReviewer.similarity("林轩来到青云山", "林轩来到青云山"), 1e-9);
        assertEquals(0.0, ChapterReviewer.similarity("林轩来到", "苏晴离开"), 1e-9);
        assertTrue(ChapterReviewer.similarity("林轩来到青云山", "林轩来到青云峰") > 0.6);

        ChapterReviewer.ReviewResult result = new ChapterReviewer.ReviewResult();
        result.addIssue(new ChapterReviewer.Issue(9, 3, "内容过短"));
        assertTrue(result.passed);
        result.addIssue(new ChapterReviewer.Issue("相似度过高"));
        assertEquals(50.0, result.score, 1e-9);
        assertFalse(result.passed);
    }
}
