/*
 * A ToggleButton that takes its text colors from the toggle_text_color state list and shows its
 * text in gotham_medium when checked and gotham when not. Every constructor ends in init, so the
 * colors and the first typeface are set however the view is built.
 */
package ar.com.zalmeza.tangotaxips.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import ar.com.zalmeza.tangotaxips.R;

public class CircleToggleButton extends ToggleButton {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleToggleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public CircleToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CircleToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircleToggleButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        setTextColor(ContextCompat.getColorStateList(getContext(), R.color.toggle_text_color));
        updateState();
    }

    /**
     * Reads the checked state once. Nothing in this class calls it again when the state changes,
     * so callers such as ToggleGroup must call it after each change for the typeface to follow.
     */
    public void updateState() {
        if (isChecked())
            setTypeface(ResourcesCompat.getFont(getContext(), R.font.gotham_medium));
        else
            setTypeface(ResourcesCompat.getFont(getContext(), R.font.gotham));
    }
}
