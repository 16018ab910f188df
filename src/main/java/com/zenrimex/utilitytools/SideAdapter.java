package com.zenrimex.utilitytools;

import android.content.Context;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose sections are the upper-case first letters of the index names, so ui/SideBar
 * can jump to the first item of a letter (it passes the letter itself as the section).
 */
public class SideAdapter extends SimpleAdapter implements SectionIndexer {
    private final List<String> m_index;

    public SideAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                       String[] from, int[] to, List<String> index) {
        super(context, data, resource, from, to);
        m_index = index;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < m_index.size(); i++) {
            if (getSectionForPosition(i) == section) return i;
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        String name = m_index.get(position);
        return name.isEmpty() ? 0 : Character.toUpperCase(name.charAt(0));
    }
}
