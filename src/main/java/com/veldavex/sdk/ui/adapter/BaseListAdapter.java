/*
 * Adds two helpers to ArrayAdapter for the SDK's list adapters: appending a batch of items and a
 * typed child lookup inside a row.
 */
package com.veldavex.sdk.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.Collection;

/**
 * Base of the SDK's list adapters. ArrayAdapter keeps the items and supplies getItem, clear, sort
 * and getFilter; subclasses build their rows in getView.
 */
public abstract class BaseListAdapter<T> extends ArrayAdapter<T> {

    protected Context context;

    public BaseListAdapter(Context context) {
        // Resource 0 gives no default row layout, so a subclass must override getView.
        super(context, 0);
        this.context = context;
    }

    /**
     * Appends the items after those already listed; null adds nothing.
     */
    public void addItems(Collection<? extends T> items) {
        if (items != null) {
            // addAll also notifies the list that its data changed.
            addAll(items);
        }
    }

    /**
     * Looks up a child of a row and returns it as the type the caller assigns it to.
     */
    @SuppressWarnings("unchecked")
    protected <V extends View> V findViewById(View parent, int id) {
        return (V) parent.findViewById(id);
    }
}
