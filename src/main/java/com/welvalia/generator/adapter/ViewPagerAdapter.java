/*
 * Supplies the main screen's two pages to a ViewPager2, creating a new WorkbenchFragment at
 * position 0 or a ProfileFragment at position 1 whenever the pager requests one.
 */
package com.welvalia.generator.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.welvalia.generator.fragment.ProfileFragment;
import com.welvalia.generator.fragment.WorkbenchFragment;

/**
 * 主界面ViewPager适配器
 * 页面顺序：工作台 → 个人中心
 */
public class ViewPagerAdapter extends FragmentStateAdapter {

    // 页面索引常量
    public static final int PAGE_WORKBENCH = 0;  // 工作台
    public static final int PAGE_PROFILE = 1;    // 个人中心

    public ViewPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case PAGE_WORKBENCH:
                return new WorkbenchFragment();
            case PAGE_PROFILE:
                return new ProfileFragment();
            // Any other position falls back to the workbench page instead of failing.
            default:
                return new WorkbenchFragment();
        }
    }

    @Override
    public int getItemCount() {
        // Must match the page constants. A new constant is never shown unless this count grows.
        return 2;
    }
}
