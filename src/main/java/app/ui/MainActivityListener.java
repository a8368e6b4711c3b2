/*
 * Maps the four bottom-navigation item ids to pager indices 0 to 3 and jumps the main pager there
 * without a scroll animation.
 */
package app.ui;

import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;

/**
 * Switches the main pager to the page of the tapped bottom tab.
 */
public final class MainActivityListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;

    public MainActivityListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Example: menu_manage gives page 2; any id outside the four gives -1.
        int page = id == R.id.menu_generate ? 0 : id == R.id.menu_text ? 1 : id == R.id.menu_manage ? 2 : id == R.id.menu_profile ? 3 : -1;
        if (page < 0) {
            // Returning false tells the navigation view not to show the tapped item as selected.
            return false;
        }
        // Passing false for smoothScroll switches pages at once, without animating through the
        // pages in between.
        activity.viewPager.setCurrentItem(page, false);
        return true;
    }
}
