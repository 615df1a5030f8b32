/*
 * Holds a key string and an untyped value that KeyedValueParser reads from the parcel and from an
 * mValue field, under the reflection action tag.
 */
package com.solrinex.tucsy.a5.actions;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class KeyedValueAction extends ViewAction {

    private final String key;
    private final Object value;

    public KeyedValueAction(int viewId, String key, Object value) {
        super(ViewActionType.REFLECTION.getTag(), viewId);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

}
