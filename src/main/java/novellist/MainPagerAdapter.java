package novellist;

import androidx.fragment.app.q_2;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * ViewPager2 适配器
 */
public final class MainPagerAdapter extends FragmentStateAdapter {

    public MainPagerAdapter(q_2 fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public final int c() {
        // The page count is fixed at 4. Adding or removing a page means changing this number.
        return 4;
    }
}
