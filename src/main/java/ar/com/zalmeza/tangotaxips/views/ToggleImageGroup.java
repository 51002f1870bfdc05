/*
 * Makes a set of ImageViews act as a single choice that is never empty once a view is added,
 * showing the chosen one with the toggle_active tint and the rest with toggle_inactive. Each
 * view's id maps to a value of type T. Clicks, setValue and add all go through setSelectedId,
 * which stores the chosen id and recolors every view. Only a click on a view that is not already
 * selected notifies the listener.
 */
package ar.com.zalmeza.tangotaxips.views;

import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;

import ar.com.zalmeza.tangotaxips.R;

import java.util.ArrayList;
import java.util.List;

public class ToggleImageGroup<T> implements View.OnClickListener {

    private List<ImageView> views = new ArrayList<>();
    private SparseArray<T> values = new SparseArray<>();
    /**
     * Indexed by position in views, not by view id, and rewritten in full by setSelectedId.
     */
    private SparseBooleanArray selection = new SparseBooleanArray();
    private OnChangeListener<T> listener;
    private int selectedId;

    public ToggleImageGroup() {
    }

    public void setOnChangeListener(OnChangeListener<T> l) {
        this.listener = l;
    }

    /**
     * Selects the view just added, so after a series of adds the last one is selected.
     */
    public void add(ImageView view, T value) {
        view.setOnClickListener(this);
        views.add(view );
        values.put(view.getId(), value);
        setSelectedId(view.getId());
    }

    private void setSelectedId(int toSelectId) {
        // -1 is the id of a view with no id set, and it is also the marker onClick uses for no
        // change.
        if (toSelectId == -1)
            return;
        selectedId = toSelectId;
        for (int i = 0; i < views.size(); i++) {
            ImageView iv = views.get(i);
            int color = (iv.getId() == toSelectId) ? R.color.toggle_active : R.color.toggle_inactive;
            selection.put(i, iv.getId() == toSelectId);
            ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(
                    ContextCompat.getColor(iv.getContext(), color)));
        }
    }

    @Override
    public void onClick(View clickedBtn) {
        int clickedId = -1;

        for (int i = 0; i < views.size(); i++) {
            ImageView iv = views.get(i);
            if (iv.equals(clickedBtn)) {
                // Clicking the selected view leaves it selected and sends nothing, unlike
                // ToggleGroup, where a click can clear the choice.
                if (!selection.get(i)) {
                    clickedId = iv.getId();
                    break;
                }
            }
        }

        if (clickedId != -1) {
            setSelectedId(clickedId);
            if (listener != null) {
                listener.onValueChanged(values.get(clickedId));
            }
        }
    }

    /**
     * A null or unknown value leaves the selection as it is. Unlike a click, a change made here
     * does not notify the listener.
     */
    public void setValue(T toSelectValue) {
        if (toSelectValue == null) {
            return;
        }

        for (int i = 0; i < values.size(); i++) {
            int id = values.keyAt(i);
            if (values.get(id).equals(toSelectValue)) {
                for (ImageView iv : views) {
                    if (iv.getId() == id) {
                        setSelectedId(iv.getId());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Before any add, selectedId is 0, so the result is null unless a view has id 0.
     */
    public T getValue() {
        return values.get(selectedId);
    }

    public interface OnChangeListener<T> {
        void onValueChanged(T value);
    }
}
