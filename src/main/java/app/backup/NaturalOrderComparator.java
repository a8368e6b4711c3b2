/*
 * Comparator that sorts NovelFile objects by name in natural order. It reads the fragment's
 * sortDescending flag on every compare call, so flipping the flag changes later sorts without
 * building a new comparator.
 */
package app.backup;

import com.welvalia.generator.model.NovelFile;

import java.util.Comparator;

public final class NaturalOrderComparator implements Comparator {
   public final NovelTextFragment fragment;

   public NaturalOrderComparator(NovelTextFragment fragment) {
      this.fragment = fragment;
   }

   // Natural order: runs of digits are compared by numeric value, other characters one by one
   public final int compare(Object first, Object second) {
      NovelFile file = (NovelFile)first;
      NovelFile file1 = (NovelFile)second;
      String name = file.getName();
      String name1 = file1.getName();
      int length = name.length();
      int length1 = name1.length();
      int i = 0;
      int i1 = 0;
      while (true) {
         int compare;
         if (i < length && i1 < length1) {
            char charAt = name.charAt(i);
            char charAt1 = name1.charAt(i1);
            // When both sides start a digit run, each run is consumed whole and i and i1 end past
            // it. For example "ch2" against "ch10" compares 2 with 10 and puts ch2 first, where
            // plain text order would put it after.
            if (Character.isDigit(charAt) && Character.isDigit(charAt1)) {
               StringBuilder builder = new StringBuilder();
               for (; i < length && Character.isDigit(name.charAt(i)); i++) {
                  builder.append(name.charAt(i));
               }
               StringBuilder builder1 = new StringBuilder();
               for (; i1 < length1 && Character.isDigit(name1.charAt(i1)); i1++) {
                  builder1.append(name1.charAt(i1));
               }
               try {
                  long parseLong = Long.parseLong(builder.toString());
                  long parseLong1 = Long.parseLong(builder1.toString());
                  // Equal values move on to the next characters, and "07" equals "7" here, so
                  // "a07b" against "a7c" is decided by b against c.
                  if (parseLong == parseLong1) {
                     continue;
                  }
                  compare = Long.compare(parseLong, parseLong1);
               } catch (NumberFormatException e) {
                  // Too long for a long: fall back to comparing the digit strings
                  compare = builder.toString().compareTo(builder1.toString());
                  if (compare == 0) {
                     continue;
                  }
               }
            } else {
               if (charAt == charAt1) {
                  i++;
                  i1++;
                  continue;
               }
               // Otherwise the difference in UTF-16 code decides, so case matters: "B" sorts
               // before "a".
               compare = charAt - charAt1;
            }
         } else {
            // Once either name is used up, the total lengths decide: a prefix sorts first, and
            // "a07" comes after "a7".
            compare = length - length1;
         }
         return fragment.sortDescending ? -compare : compare;
      }
   }
}
