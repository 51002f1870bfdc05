package ru.alexbykov.nopaginate.paginate;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ru.alexbykov.nopaginate.callback.OnLoadMoreListener;
import ru.alexbykov.nopaginate.callback.OnRepeatListener;
import ru.alexbykov.nopaginate.item.ErrorItem;

/**
 * Stand-in for NoPaginate (ru.alexbykov.nopaginate): wraps a RecyclerView's adapter to add one
 * loading row or the custom error row at the end, and asks for the next page when the list is
 * empty at bind or scrolled to its end, unless loading, showing the error or out of items.
 */
public class NoPaginate {

    private static final int TYPE_LOADING = Integer.MAX_VALUE - 1;
    private static final int TYPE_ERROR = Integer.MAX_VALUE - 2;

    private final RecyclerView recyclerView;
    private final RecyclerView.Adapter userAdapter;
    private final OnLoadMoreListener onLoadMoreListener;
    private final ErrorItem errorItem;
    private final WrapperAdapter wrapperAdapter = new WrapperAdapter();
    private boolean loading;
    private boolean error;
    private boolean noMoreItems;

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            wrapperAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            wrapperAdapter.notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (itemCount == userAdapter.getItemCount()) {
                // The first rows of an empty list: inserted before the footer, the list would stay
                // on the footer, scrolled to their end.
                wrapperAdapter.notifyDataSetChanged();
            } else {
                wrapperAdapter.notifyItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            wrapperAdapter.notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            wrapperAdapter.notifyDataSetChanged();
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // Scroll callbacks may run inside a layout pass, where the adapter must not change.
            recyclerView.removeCallbacks(checkLoadMore);
            recyclerView.post(checkLoadMore);
        }
    };

    private final Runnable checkLoadMore = new Runnable() {
        @Override
        public void run() {
            if (loading || error || noMoreItems) {
                return;
            }
            int count = userAdapter.getItemCount();
            int childCount = recyclerView.getChildCount();
            int lastVisible = childCount == 0 ? -1
                    : recyclerView.getChildAdapterPosition(recyclerView.getChildAt(childCount - 1));
            // Loading is asked for only once the last row is on screen, whereas NoPaginate can
            // start earlier through setLoadingTriggerThreshold.
            if (count == 0 || lastVisible >= count - 1) {
                onLoadMoreListener.onLoadMore();
            }
        }
    };

    private final OnRepeatListener onRepeatListener = new OnRepeatListener() {
        @Override
        public void onClickRepeat() {
            showError(false);
            onLoadMoreListener.onLoadMore();
        }
    };

    private NoPaginate(Builder builder) {
        recyclerView = builder.recyclerView;
        userAdapter = recyclerView.getAdapter();
        onLoadMoreListener = builder.onLoadMoreListener;
        errorItem = builder.errorItem;
        userAdapter.registerAdapterDataObserver(observer);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.post(checkLoadMore);
    }

    public static Builder with(RecyclerView recyclerView) {
        return new Builder(recyclerView);
    }

    public void showLoading(boolean show) {
        setFooter(show, show ? false : error);
    }

    public void showError(boolean show) {
        setFooter(show ? false : loading, show);
    }

    public void setNoMoreItems(boolean noMoreItems) {
        this.noMoreItems = noMoreItems;
    }

    public void unbind() {
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.removeCallbacks(checkLoadMore);
        userAdapter.unregisterAdapterDataObserver(observer);
        recyclerView.setAdapter(userAdapter);
    }

    private void setFooter(boolean newLoading, boolean newError) {
        boolean had = loading || error;
        boolean has = newLoading || newError;
        boolean changed = loading != newLoading;
        loading = newLoading;
        error = newError;
        int position = userAdapter.getItemCount();
        if (had && !has) {
            wrapperAdapter.notifyItemRemoved(position);
        } else if (!had && has) {
            wrapperAdapter.notifyItemInserted(position);
        } else if (has && changed) {
            wrapperAdapter.notifyItemChanged(position);
        }
    }

    private class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return userAdapter.getItemCount() + (loading || error ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < userAdapter.getItemCount()) {
                return userAdapter.getItemViewType(position);
            }
            return error ? TYPE_ERROR : TYPE_LOADING;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The error row exists here only through setCustomErrorItem, whereas NoPaginate uses a
            // built-in error row when no custom one is set.
            if (viewType == TYPE_ERROR) {
                return errorItem.onCreateViewHolder(parent, viewType);
            }
            // The loading row here is always a bare ProgressBar, whereas NoPaginate's builder can
            // also take a custom loading item.
            if (viewType == TYPE_LOADING) {
                ProgressBar progressBar = new ProgressBar(parent.getContext());
                progressBar.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(progressBar) {
                };
            }
            return userAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();
            if (viewType == TYPE_ERROR) {
                errorItem.onBindViewHolder(holder, position, onRepeatListener);
            } else if (viewType != TYPE_LOADING) {
                userAdapter.onBindViewHolder(holder, position);
            }
        }
    }

    public static class Builder {

        private final RecyclerView recyclerView;
        private OnLoadMoreListener onLoadMoreListener;
        private ErrorItem errorItem;

        private Builder(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public Builder setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.onLoadMoreListener = onLoadMoreListener;
            return this;
        }

        public Builder setCustomErrorItem(ErrorItem errorItem) {
            this.errorItem = errorItem;
            return this;
        }

        public NoPaginate build() {
            return new NoPaginate(this);
        }
    }
}
