/*
 * Hosts a workbench with an inner three-tab ViewPager2 plus status, progress and current-novel
 * views, and exposes public methods that fill those views. The menu button asks the hosting
 * MainActivity to open its drawer. The drawer's generate buttons belong to the activity, so
 * setGenerating finds them by id in the activity's view tree and toggles them opposite to the
 * progress indicator. Views are bound in onCreateView, and each update method does nothing while
 * its view is null.
 */
package com.welvalia.generator.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.adapter.WorkbenchPagerAdapter;

/**
 * 工作台 Fragment
 * 集成侧边栏和内部ViewPager2，显示生成控制面板和工作台内容
 */
public class WorkbenchFragment extends Fragment {
    
    private static final String TAG = "WorkbenchFragment";
    
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private TextView tvCurrentNovel;
    private TextView tvStatus;
    private ProgressBar progressBar;
    private ImageButton btnMenu;
    
    // 侧边栏按钮
    private Button btnGenerateSetting;
    private Button btnGenerateOutline;
    private Button btnGenerateContent;
    
    private WorkbenchPagerAdapter pagerAdapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workbench, container, false);
        
        // setupViewPager uses viewPager and tabLayout without null checks, so initViews must run
        // first.
        initViews(view);
        setupViewPager();
        
        return view;
    }
    
    private void initViews(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        tvCurrentNovel = view.findViewById(R.id.tvCurrentNovel);
        tvStatus = view.findViewById(R.id.tvStatus);
        progressBar = view.findViewById(R.id.progressBar);
        btnMenu = view.findViewById(R.id.btnMenu);
        
        Log.d(TAG, "initViews: btnMenu = " + btnMenu);
        
        // 打开侧边栏按钮
        if (btnMenu != null) {
            // A missing menu button is logged as an error instead of throwing; the fragment still
            // works without it.
            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "菜单按钮被点击");
                    openDrawer();
                }
            });
        } else {
            Log.e(TAG, "btnMenu is null, 无法设置点击监听器");
        }
    }
    
    /**
     * Under any host other than MainActivity, the click does nothing.
     */
    private void openDrawer() {
        // 通过MainActivity打开侧边栏
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openDrawer();
        }
    }
    
    private void setupViewPager() {
        pagerAdapter = new WorkbenchPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        
        // 连接TabLayout和ViewPager2
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            // Titles are fixed by position; a position beyond 2 would match no case and its tab
            // would stay untitled.
            switch (position) {
                case 0:
                    tab.setText("工作台");
                    break;
                case 1:
                    tab.setText("小说文本");
                    break;
                case 2:
                    tab.setText("小说管理");
                    break;
            }
        }).attach();
        
        // 页面切换监听
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Page changes are only logged; no state depends on the selected page.
                Log.d(TAG, "内部页面切换到: " + position);
            }
        });
    }
    
    
    /**
     * 更新当前小说显示
     */
    public void updateCurrentNovelDisplay(String novelTitle) {
        if (tvCurrentNovel != null) {
            // A null or empty title shows the "not selected" placeholder rather than a blank.
            if (novelTitle != null && !novelTitle.isEmpty()) {
                tvCurrentNovel.setText("当前小说：" + novelTitle);
            } else {
                tvCurrentNovel.setText("当前小说：未选择");
            }
        }
    }
    
    /**
     * 设置生成状态
     */
    public void setGenerating(boolean isGenerating) {
        if (progressBar != null) {
            // Visibility and indeterminate mode follow the same flag, so the bar only spins while
            // it is shown.
            progressBar.setVisibility(isGenerating ? View.VISIBLE : View.GONE);
            progressBar.setIndeterminate(isGenerating);
        }
        
        // 更新侧边栏按钮状态
        updateDrawerButtonState(!isGenerating);
    }
    
    /**
     * 更新侧边栏按钮状态
     */
    private void updateDrawerButtonState(boolean enabled) {
        // 通过 Activity 访问侧边栏按钮
        if (getActivity() != null) {
            // Looked up on each call, because these buttons live in the activity's drawer, not in
            // this fragment's layout; any button that is not found is skipped.
            Button settingBtn = getActivity().findViewById(R.id.btnGenerateSetting);
            Button outlineBtn = getActivity().findViewById(R.id.btnGenerateOutline);
            Button contentBtn = getActivity().findViewById(R.id.btnGenerateContent);
            
            if (settingBtn != null) settingBtn.setEnabled(enabled);
            if (outlineBtn != null) outlineBtn.setEnabled(enabled);
            if (contentBtn != null) contentBtn.setEnabled(enabled);
        }
    }
    
    /**
     * 更新状态文本
     */
    public void updateStatus(String status) {
        if (tvStatus != null) {
            tvStatus.setText(status);
        }
    }
    
    /**
     * 更新进度状态显示
     */
    public void updateProgressStatus(int outlineStartChapter, int outlineEndChapter, 
                                   int validStart, int validEnd, 
                                   int completedChapters, int totalToGenerate, 
                                   int totalGeneratedWords) {
        if (tvStatus != null) {
            // %,d groups digits by locale; for example, arguments (11, 20, 1, 50, 10, 50, 123456)
            // give "…11 - 20…1-50…10/50…123,456" in an English locale.
            String status = String.format(
                "正在生成第 %d - %d 章内容，生成范围：%d-%d章内容\n\n" +
                "🎯 进度：%d/%d 章\n" +
                "📊 已生成总字数：%,d",
                outlineStartChapter, outlineEndChapter,
                validStart, validEnd,
                completedChapters, totalToGenerate,
                totalGeneratedWords
            );
            tvStatus.setText(status);
        }
    }
    
    /**
     * 更新大纲生成进度状态显示
     */
    public void updateOutlineProgressStatus(int outlineStartChapter, int outlineEndChapter, 
                                          int validStart, int validEnd, 
                                          int completedChapters, int totalToGenerate, 
                                          int totalGeneratedWords) {
        if (tvStatus != null) {
            // Same layout and arguments as updateProgressStatus; only the wording refers to
            // outlines instead of chapter content.
            String status = String.format(
                "正在生成第 %d - %d 章大纲，生成范围：%d-%d章大纲\n\n" +
                "🎯 进度：%d/%d 章\n" +
                "📊 已生成总字数：%,d",
                outlineStartChapter, outlineEndChapter,
                validStart, validEnd,
                completedChapters, totalToGenerate,
                totalGeneratedWords
            );
            tvStatus.setText(status);
        }
    }
    
    /**
     * 更新预览内容（仅记录日志）
     */
    public void updatePreview(String content) {
        // Only the length is logged, with null counted as 0; no view is updated.
        Log.d(TAG, "收到预览更新请求，内容长度: " + (content != null ? content.length() : 0));
    }
}
