/*
 * Mutable holder for one value of any type; the value is null until setItem is called.
 */
package com.obdanex.mp3cutter;

public class SimpleGenericType<T> {
    private T mItem;

    public T getItem() {
        return mItem;
    }

    public void setItem(T item) {
        this.mItem = item;
    }
}
