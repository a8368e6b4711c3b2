/*
 * Reacts to every pager page change by selecting the matching bottom tab, then looking for the
 * first attached GenerateFragment. If one exists, it is relinked to the activity's shared outline
 * store: the store's session field points to it, its generating state is set from the store's
 * active flag, and its novel name is refreshed from currentNovel. That relinking runs on every
 * page change, not only when the generate page is shown.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.backup.GenerateFragment;
import app.ui2.ClientState;

import com.welvalia.generator.MainActivity;
import com.welvalia.generator.R;
import com.welvalia.generator.model.Novel;

import java.util.Iterator;

public final class MainPageChangeListener extends ViewPager2.OnPageChangeCallback {
    public final MainActivity activity;

    public MainPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageSelected(int position) {
        // Keep the bottom navigation in step with the selected page
        switch (position) {
            case 0:
                activity.bottomNavigation.setSelectedItemId(R.id.menu_generate);
                break;
            case 1:
                activity.bottomNavigation.setSelectedItemId(R.id.menu_text);
                break;
            case 2:
                activity.bottomNavigation.setSelectedItemId(R.id.menu_manage);
                break;
            case 3:
                activity.bottomNavigation.setSelectedItemId(R.id.menu_profile);
                break;
        }

        // The search stops at the first GenerateFragment found; if none is attached, the outline
        // store and novel name are left untouched.
        GenerateFragment fragment = null;
        Iterator iterator = activity.getSupportFragmentManager().getFragments().iterator();
        while (iterator.hasNext()) {
            Fragment frag = (Fragment) iterator.next();
            if (frag instanceof GenerateFragment) {
                fragment = (GenerateFragment) frag;
                break;
            }
        }

        if (fragment != null) {
            ClientState outlineStore = activity.outlineStore;
            // Pointing session at the found fragment and copying active into setGenerating keep
            // the fragment's generating state in line with the store.
            outlineStore.session = fragment;
            fragment.setGenerating(outlineStore.active);
            Novel novel = activity.currentNovel;
            if (novel != null) {
                // updateNovelName gets the current novel here, or null below when no novel is
                // open.
                activity.updateNovelName(novel);
                activity.currentNovel.getNovelName();
            } else {
                activity.updateNovelName(null);
            }
        }
    }
}
