/*
 * Drives the generation screen. It binds the preview, status and toolbar views, then wires each
 * button to an action on the hosting MainActivity: opening the config sheet, starting one-click
 * writing with a genre, cancelling the generation service or switching the view pager.
 * onViewCreated registers the fragment as the session of the activity's outlineStore and passes
 * the store's active flag to setGenerating, which controls which toolbar controls are visible.
 * clearPreview returns the screen to its empty state, and handlers that need the activity do
 * nothing when it is not a MainActivity.
 */
package app.backup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.MainModeCallback;
import app.ui2.ClientState;
import app.ui2.DialogUtils;

import com.google.android.material.button.MaterialButton;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.model.NovelGenre;
import com.welvalia.generator.service.NovelGenerationService;

import java.util.Random;

public class GenerateFragment extends Fragment {

    /**
     * Every view field is null before onCreateView and stays null if the layout lacks the id, so
     * each use below checks for null; other classes read these public fields directly.
     */
    public TextView previewText;
    public NestedScrollView scrollView;
    public TextView currentNovelText;
    public TextView stopButton;
    public TextView clearButton;
    public TextView statusText;
    public ProgressBar progressBar;
    public ImageButton menuButton;
    public View emptyStateView;
    public MaterialButton emptyStartButton;
    public MaterialButton smartWriteButton;
    public MaterialButton tutorialButton;

    private static final int ZERO = 0;
    /**
     * Holds the value last passed to setGenerating and starts as false.
     */
    public boolean generating = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_generate, container, false);

        previewText = view.findViewById(R.id.tvPreview);
        scrollView = view.findViewById(R.id.scrollViewPreview);
        currentNovelText = view.findViewById(R.id.tvCurrentNovel);
        statusText = view.findViewById(R.id.tvStatus);
        progressBar = view.findViewById(R.id.progressBar);
        stopButton = view.findViewById(R.id.btnStopToolbar);
        clearButton = view.findViewById(R.id.btnClearContent);
        menuButton = view.findViewById(R.id.btnMenu);
        emptyStateView = view.findViewById(R.id.layoutEmptyState);
        emptyStartButton = view.findViewById(R.id.btnEmptyStart);
        smartWriteButton = view.findViewById(R.id.btnSmartWrite);
        tutorialButton = view.findViewById(R.id.btnTutorialEmpty);

        if (menuButton != null) {
            menuButton.setOnClickListener(v -> {
                openConfigSheet(this);
            });
        }

        // The empty-state start button opens the same config sheet as the menu button.
        if (emptyStartButton != null) {
            emptyStartButton.setOnClickListener(v -> {
                openConfigSheet(this);
            });
        }

        if (smartWriteButton != null) {
            smartWriteButton.setOnClickListener(v -> {
                // The auto-continue flag is raised as soon as the button is tapped, before the
                // genre dialog appears. A genre already set on the activity is passed to the
                // dialog unchanged, and the random pick below runs only when it is null.
                if (getActivity() instanceof MainActivity) {
                    MainActivity act = (MainActivity) getActivity();
                    // 开启自动续写标志
                    act.autoContinue = true;
                    NovelGenre genre = act.currentGenre;

                    if (genre == null) {
                        // 随机选择流派：95% 为玄幻，其余 5% 在另外七种流派中均分
                        Random random = new Random();
                        // nextInt(100) gives 0 to 99, so values 0 to 94 pick the first genre.
                        // Otherwise nextInt over the seven-entry array gives each listed genre 5/7
                        // percent; for example, p = 97 and index 2 pick KEHUAN.
                        int p = random.nextInt(100);
                        if (p < 95) {
                            genre = NovelGenre.XUANHUAN;
                        } else {
                            NovelGenre[] others = {
                                    NovelGenre.DUSHI, NovelGenre.XIANXIA, NovelGenre.KEHUAN,
                                    NovelGenre.LISHI, NovelGenre.JUNSHI, NovelGenre.YOUXI,
                                    NovelGenre.LINGYI
                            };
                            genre = others[random.nextInt(others.length)];
                        }
                    }
                    // The genre, preset or random, goes to the genre dialog together with a
                    // MainModeCallback built with argument 0.
                    DialogUtils.showGenreDialog(act, genre, new MainModeCallback(act, 0));
                }
            });
        }

        if (tutorialButton != null) {
            tutorialButton.setOnClickListener(v -> {
                // The guide is shown only while the fragment has a context.
                if (getContext() != null) {
                    String msg = "✨ 【一键智写】 (推荐新手)\n" +
                            "只需选择喜欢的小说类型和风格元素，AI 将自动为您创建小说并开始全量创作（包含设定、大纲、正文一次搞定）。\n\n" +
                            "🆕 【从零开始创作】\n" +
                            "如果您想更精细地控制故事：\n" +
                            "1. 点击左上角图标按钮打开配置面板。\n" +
                            "2. 在「基础设定」中输入您的创意。\n" +
                            "3. 按序执行 设定 -> 大纲 -> 正文 的生成流程。\n\n" +
                            "📝 【继续创作/已有设定】\n" +
                            "如果您已经有了正在创作的小说：\n" +
                            "1. 在管理页面切换到该小说。\n" +
                            "2. 打开配置面板，您的既有设定会自动同步。\n" +
                            "3. 您可以直接点击「正文起草」或调整「章节大纲」来扩充内容，AI 会结合前文语境进行逻辑续写。\n\n" +
                            "💡 提示：AI 创作需要一定的背景和逻辑参考，保持良好的设定（Step 1）和清晰的大纲（Step 2）能让生成的正文更加精彩。";

                    DialogUtils.showSingleButton(
                            getContext(),
                            "💡 使用指南",
                            msg,
                            "我知道了",
                            null,
                            ZERO);
                }
            });
        }
        // Stopping goes through the activity's generationService, and a null service makes the tap
        // a no-op; setGenerating decides when this button is visible.
        if (stopButton != null) {
            stopButton.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    MainActivity act = (MainActivity) getActivity();
                    NovelGenerationService service = act.generationService;
                    if (service != null) {
                        service.cancelGeneration();
                    }
                }
            });
        }

        if (clearButton != null) {
            clearButton.setOnClickListener(v -> clearPreview());
        }

        // Tapping the current novel title jumps the activity's pager straight to item 2 without a
        // smooth scroll.
        if (currentNovelText != null) {
            currentNovelText.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    MainActivity act = (MainActivity) getActivity();
                    if (act.viewPager != null) {
                        act.viewPager.setCurrentItem(2, false);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Nothing happens when the host is not a MainActivity or is finishing or destroyed, so the
     * sheet is never shown on an activity that is going away. The activity's lastMessage, which
     * may be null, reaches the sheet as its initial_prompt argument.
     */
    public static void openConfigSheet(GenerateFragment fragment) {
        if (fragment.getActivity() instanceof MainActivity) {
            MainActivity act = (MainActivity) fragment.getActivity();
            if (!act.isFinishing() && !act.isDestroyed()) {
                String lastMessage = act.lastMessage;
                ConfigBottomSheet sheet = new ConfigBottomSheet();
                Bundle bundle = new Bundle();
                bundle.putString("initial_prompt", lastMessage);
                sheet.setArguments(bundle);
                FragmentManager manager = act.getSupportFragmentManager();
                // 标记为已显示，再通过事务添加配置面板并提交
                sheet.show(manager, "ConfigBottomSheet");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (getActivity() instanceof MainActivity) {
            MainActivity act = (MainActivity) getActivity();
            ClientState store = act.outlineStore;
            if (store != null) {
                // Linking the store to this fragment and reading store.active lets a newly created
                // view show the running state at once when generation is already in progress.
                store.session = this;
                setGenerating(store.active);
            }
        }
    }

    /**
     * Every reset depends on previewText being bound. The status goes back to the ready string so
     * the screen matches a fresh start.
     */
    public void clearPreview() {
        if (previewText != null) {
            previewText.setText("");
            if (emptyStateView != null) {
                emptyStateView.setVisibility(View.VISIBLE);
            }
            if (scrollView != null) {
                scrollView.setVisibility(View.GONE);
            }
            if (clearButton != null) {
                clearButton.setVisibility(View.GONE);
            }
            String defaultMsg = getString(R.string.ready);
            if (statusText != null) {
                statusText.setText(defaultMsg);
            }
        }
    }

    /**
     * The progress bar and stop button appear only while generating, and the clear button is
     * hidden then. Otherwise the clear button appears only if the preview has text: false with
     * preview "abc" shows it, and false with an empty preview hides it.
     */
    public void setGenerating(boolean generating) {
        this.generating = generating;
        if (progressBar != null) {
            progressBar.setVisibility(generating ? View.VISIBLE : View.GONE);
            progressBar.setIndeterminate(generating);
        }
        if (stopButton != null) {
            stopButton.setVisibility(generating ? View.VISIBLE : View.GONE);
        }
        if (clearButton != null) {
            if (generating) {
                clearButton.setVisibility(View.GONE);
            } else {
                boolean hasContent = previewText != null && previewText.getText() != null && previewText.getText().length() > 0;
                clearButton.setVisibility(hasContent ? View.VISIBLE : View.GONE);
            }
        }
    }

}
