// Stand-in for the com.gvillani.pinnedlist library (a list with pinned group headers), written from
// its callers in com.ixroren.ui.countrypicker.
package com.gvillani.pinnedlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The items of a list in their groups, flattened: position i holds an item and the title of its group.
 */
public class GroupListWrapper {

    /** An item of the list; select() gives the text the item is grouped and sorted by. */
    public interface Selector {
        String select();
    }

    private final List<Object> items = new ArrayList<>();
    private final List<String> groupTitles = new ArrayList<>();

    /** Appends a group with the given title holding the items in their given order. */
    public void addGroup(String title, List<?> groupItems) {
        for (Object item : groupItems) {
            items.add(item);
            groupTitles.add(title);
        }
    }

    /** Appends the items sorted by select(), one group per first letter (upper case). */
    public void addAlphabeticGroups(List<? extends Selector> selectors) {
        List<Selector> sorted = new ArrayList<>(selectors);
        Collections.sort(sorted, new Comparator<Selector>() {
            @Override
            public int compare(Selector a, Selector b) {
                return a.select().compareToIgnoreCase(b.select());
            }
        });
        for (Selector item : sorted) {
            String text = item.select();
            items.add(item);
            groupTitles.add(text.isEmpty() ? "#" : text.substring(0, 1).toUpperCase());
        }
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public String getGroupTitle(int position) {
        return groupTitles.get(position);
    }

    /** True for the first item of each group. */
    public boolean isGroupStart(int position) {
        return position == 0 || !groupTitles.get(position).equals(groupTitles.get(position - 1));
    }
}
