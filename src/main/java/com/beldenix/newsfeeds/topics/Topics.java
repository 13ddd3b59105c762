/*
 * Keeps an ordered list of topics that can be looked up by UUID or by position, and remembers one
 * selected UUID. The selection is static, so every Topics list shares it, and getSelected resolves
 * it against this list.
 */
package com.beldenix.newsfeeds.topics;

import java.util.ArrayList;
import java.util.UUID;

public class Topics extends ArrayList<BaseTopic> {

    private static final long serialVersionUID = 1L;
    private static UUID selectedUid;

    /**
     * Scans the list in order and returns the first topic whose uid compares equal, or null when
     * none matches.
     */
    public BaseTopic get(UUID uid) {
        for (int i = 0; i < size(); i++)
            if (get(i).uid.compareTo(uid) == 0)
                return get(i);

        return null;
    }

    public BaseTopic getSelected() {
        return get(selectedUid);
    }

    public UUID getUid(int position) {
        return position < size() ? get(position).uid : null;
    }

    /**
     * Returns -1 for a null uid or when no topic matches.
     */
    public int indexOf(UUID uid) {
        if (uid != null)
            for (int i = 0; i < size(); i++)
                if (get(i).uid.compareTo(uid) == 0)
                    return i;
        return -1;
    }

    public boolean islocked() {
        for (int i = 0; i < size(); i++)
            if (get(i).isLocked())
                return true;
        return false;
    }

    public void setSelected(UUID uid) {
        selectedUid = uid;
    }

}
