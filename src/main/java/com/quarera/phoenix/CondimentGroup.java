/*
 * A named group of PLU code strings. The list starts empty and callers fill it through
 * getPluCodeList.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CondimentGroup implements Serializable {
    private static final long serialVersionUID = 6124168926364432617L;

    private final String mName;
    private final List<String> mPluCodeList;

    public CondimentGroup(String name) {
        mName = name;
        mPluCodeList = new ArrayList<String>();
    }

    public String getName() {
        return mName;
    }

    /**
     * The internal list itself is returned, not a copy, so changes made by callers are kept in the
     * group.
     */
    public List<String> getPluCodeList() {
        return mPluCodeList;
    }
}
