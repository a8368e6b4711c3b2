/*
 * Switches NovelTextFragment between its three file types when a tab is selected; reselecting or
 * unselecting a tab does nothing.
 */
package app.backup;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

public final class TabSelectionListener implements TabLayout.OnTabSelectedListener {
   public final NovelTextFragment fragment;

   public TabSelectionListener(NovelTextFragment fragment) {
      this.fragment = fragment;
   }

   public final void onTabReselected(TabLayout.Tab tab) {
   }

   public final void onTabUnselected(TabLayout.Tab tab) {
   }

   public final void onTabSelected(TabLayout.Tab tab) {
      // An open content card is hidden before the list changes.
      if (fragment.contentCard != null && fragment.contentCard.getVisibility() == View.VISIBLE) {
         this.fragment.hideContentCard();
      }

      // Positions 0, 1 and 2 choose basic settings, chapter outlines and chapter content; any
      // other position keeps the current type.
      switch (tab.getPosition()) {
         case 0:
            this.fragment.fileType = "基础设定";
            break;
         case 1:
            this.fragment.fileType = "章节大纲";
            break;
         case 2:
            this.fragment.fileType = "章节内容";
      }

      // The range index goes back to 0 for the new type before the list is refreshed.
      this.fragment.rangeIndex = 0;
      this.fragment.refreshFileList();
   }
}
