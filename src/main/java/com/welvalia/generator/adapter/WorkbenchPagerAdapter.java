/*
 * Supplies the three workbench pages, in the order generate, text and manage, to a ViewPager2
 * nested inside a fragment, building a new fragment for each position the pager requests.
 */
package com.welvalia.generator.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.welvalia.generator.fragment.GenerateFragment;
import com.welvalia.generator.fragment.ManageFragment;
import com.welvalia.generator.fragment.NovelTextFragment;

/**
 * 工作台内部ViewPager适配器
 * 页面顺序：生成 → 文本 → 管理
 */
public class WorkbenchPagerAdapter extends FragmentStateAdapter {

    /**
     * These values match the switch cases below and the page count of 3.
     */
    public static final int PAGE_WORKBENCH = 0;  // 生成
    public static final int PAGE_NOVEL_TEXT = 1;  // 文本
    public static final int PAGE_MANAGE = 2;     // 管理

    /**
     * Passing the hosting Fragment ties the created pages to that fragment's child fragment
     * manager and lifecycle.
     */
    public WorkbenchPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case PAGE_WORKBENCH:
                return new GenerateFragment();
            case PAGE_NOVEL_TEXT:
                return new NovelTextFragment();
            case PAGE_MANAGE:
                return new ManageFragment();
            // An out-of-range position produces the generate page.
            default:
                return new GenerateFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at 3, so the requested positions stay in the range 0 to 2.
        return 3;
    }
}
