/*
 * Adds a help tooltip to a fragment. The subclass supplies the layout through getLayoutId, and
 * that layout must contain the views help_icon, help_text and help_container. showHelp sets the
 * text and fades the icon in. A tap on the container, or a call to removeHelp, clears the text and
 * fades the icon out. Both fades take 300 ms, using the property animator on API 12 and up and a
 * view animation below that.
 */
package ar.com.zalmeza.tangotaxips;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class HelpFragment extends BaseFragment {
    /**
     * Made visible before the fade-in starts and hidden only after the fade-out ends.
     */
    private ViewGroup tooltipContainer;

    protected ImageView helpIcon;
    protected TextView  currentTooltip;

    protected abstract int getLayoutId();

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(getLayoutId(), container, false);
        helpIcon = root.findViewById(R.id.help_icon);
        currentTooltip = root.findViewById(R.id.help_text);
        tooltipContainer = root.findViewById(R.id.help_container);
        // Tapping anywhere on the container dismisses the help.
        tooltipContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                removeHelp();
            }
        });
        return root;
    }

    protected void showHelp(final String text) {
        // Does nothing until onCreateView has found the views. The icon fades in only if it is
        // currently gone, so repeated calls just replace the text.
        if (helpIcon != null) {
            currentTooltip.setText(text);
            if (helpIcon.getVisibility() == View.GONE) {
                showHelpIcon();
            }
        }

    }

    protected void removeHelp() {
        // Also called from the container tap; it assumes onCreateView has run.
        currentTooltip.setText(null);
        hideHelpIcon();
    }

    private void hideHelpIcon() {
        if (helpIcon != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // The icon and container become GONE only when the fade ends, so they stay on
                // screen while fading.
                helpIcon.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        helpIcon.setVisibility(View.GONE);
                        tooltipContainer.setVisibility(View.GONE);
                    }
                });
            }
            else {
                // Below API 12 a view animation fades the icon. It changes only how the icon is
                // drawn, so visibility is set in the end callback.
                final AnimationSet animation = new AnimationSet(true);
                animation.setDuration(300);
                animation.addAnimation(new AlphaAnimation(1, 0));
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        helpIcon.setVisibility(View.GONE);
                        tooltipContainer.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {

                    }
                });
                helpIcon.startAnimation(animation);
            }
        }
    }

    private void showHelpIcon() {
        if (helpIcon != null) {
            // Shown at once, so it can be tapped even while the icon is still fading in.
            tooltipContainer.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                helpIcon.setVisibility(View.VISIBLE);
                // Alpha starts at 0, so the icon fades up from invisible instead of jumping to
                // full.
                helpIcon.setAlpha(0);
                // The empty listener replaces the one the fade-out left on the view's
                // ViewPropertyAnimator. Without it, that listener would hide the icon and
                // container at the end of this fade-in.
                helpIcon.animate().setDuration(300).alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                    }
                });
            }
            else {
                final AnimationSet animation = new AnimationSet(true);
                animation.setDuration(300);
                animation.addAnimation(new AlphaAnimation(0, 1));
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        // The icon becomes visible only when the animation starts.
                        helpIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(final Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {

                    }
                });
                helpIcon.startAnimation(animation);
            }
        }
    }
}
