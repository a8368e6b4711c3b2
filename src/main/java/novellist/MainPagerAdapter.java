/*
 * ViewPager2 adapter with four fixed pages, each created when the pager first asks for its
 * position.
 */
package novellist;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * ViewPager2 适配器
 */
public final class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public final Fragment createFragment(int position) {
        // Positions 0 to 2 give the generate, novel text and backup pages; any other position,
        // which with a count of four can only be 3, gives the profile page.
        switch (position) {
            case 0:
                return new app.backup.GenerateFragment();
            case 1:
                return new app.backup.NovelTextFragment();
            case 2:
                return new app.backup.BackupFragment();
            default:
                return new app.backup.ProfileFragment();
        }
    }

    @Override
    public final int getItemCount() {
        // Must agree with the switch above; a larger count without new cases would show extra
        // profile pages.
        return 4;
    }
}
