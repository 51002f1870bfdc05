package ru.alexbykov.nopaginate.item;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import ru.alexbykov.nopaginate.callback.OnRepeatListener;

/**
 * Stand-in for NoPaginate's ErrorItem: makes and binds the row shown at the end of the list when
 * loading a page failed; the row calls the repeat listener to ask again.
 */
public interface ErrorItem {

    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(RecyclerView.ViewHolder holder, int position, OnRepeatListener onRepeatListener);
}
