package ru.alexbykov.nopaginate.callback;

/**
 * Stand-in for NoPaginate's OnLoadMoreListener: asked for the next page of the list.
 */
public interface OnLoadMoreListener {

    void onLoadMore();
}
