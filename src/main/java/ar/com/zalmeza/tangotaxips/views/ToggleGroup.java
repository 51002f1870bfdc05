/*
 * Makes a set of ToggleButtons behave as a single choice that may also be empty, and maps each
 * button's view id to a value of type T. add registers the group as the checked listener of each
 * button, so every state change goes through onCheckedChanged. That method unchecks the other
 * buttons, tracks the selected button and reports its value or null to the listener. setValue and
 * getValue select and read by value instead of by button.
 */
package ar.com.zalmeza.tangotaxips.views;

import android.util.SparseArray;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class ToggleGroup<T> implements CompoundButton.OnCheckedChangeListener {

    private ToggleButton selectedButton;
    private List<ToggleButton> buttons = new ArrayList<>();
    /**
     * Keyed by view id, so buttons need distinct ids; a second button with the same id replaces
     * the first one's value.
     */
    private SparseArray<T> values = new SparseArray<>();
    private OnChangeListener<T> listener;

    public ToggleGroup() {
    }

    public void setOnChangeListener(OnChangeListener<T> l) {
        this.listener = l;
    }

    public void add(ToggleButton button, T value) {
        button.setOnCheckedChangeListener(this);
        buttons.add(button);
        values.put(button.getId(), value);
    }

    /**
     * Calling setChecked(false) on another button re-enters this method with isChecked false for
     * that button when its state actually changes. A single click can therefore report more than
     * once: if the old selection comes before the clicked button in the list, the listener first
     * receives null and then the new value.
     */
    @Override
    public void onCheckedChanged(CompoundButton clickedButton, boolean isChecked) {
        // Stays true when the clicked button was unchecked. The group then reports no selection,
        // with a null value, unless another button is the selected one: a button the group
        // unchecks for a newly checked one leaves that one selected.
        boolean deselectAll = true;

        // Deselect all but the clicked one
        for (ToggleButton button : buttons) {
            if (isChecked) {
                if (button == clickedButton) {
                    deselectAll = false;
                    selectedButton = button;
                    if (listener != null) {
                        listener.onValueChanged(values.get(selectedButton.getId()));
                    }
                } else {
                    button.setChecked(false);
                }
            }
            // Runs for every button, checked or not, so each CircleToggleButton's typeface follows
            // its state after the change.
            if (button instanceof CircleToggleButton) {
                ((CircleToggleButton) button).updateState();
            }
        }

        if (deselectAll && (selectedButton == null || selectedButton == clickedButton)) {
            selectedButton = null;
            if (listener != null) {
                listener.onValueChanged(null);
            }
        }
    }

    /**
     * setChecked here fires onCheckedChanged for each button whose state changes, so the listener
     * is notified just as it is for a click.
     */
    public void setValue(T toSelectValue) {
        if (toSelectValue == null) {
            selectedButton = null;
            for (ToggleButton button : buttons) {
                button.setChecked(false);
            }
            return;
        }

        for (int i = 0; i < values.size(); i++) {
            int id = values.keyAt(i);
            if (values.get(id).equals(toSelectValue)) {
                for (ToggleButton button : buttons) {
                    // The first stored value that equals the argument wins. The return leaves
                    // buttons after the match untouched; checking the match already made
                    // onCheckedChanged uncheck them.
                    button.setChecked(button.getId() == id);
                    if (button.getId() == id) {
                        selectedButton = button;
                        return;
                    }
                }
                selectedButton = null;
            }
        }
    }

    public T getValue() {
        if (selectedButton == null)
            return null;
        return values.get(selectedButton.getId());
    }

    public interface OnChangeListener<T> {
        void onValueChanged(T value);
    }
}
