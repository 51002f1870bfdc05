/*
 * Gives edit screens an action bar whose content is replaced by a custom accept/cancel view.
 * Subclasses call setupActionBar, implement onAcceptClicked and inherit a cancel that closes the
 * host activity.
 */
package ar.com.zalmeza.tangotaxips;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public abstract class EditFragment extends Fragment {

    private View customActionBarView;

    private TextView acceptText;
    private TextView cancelText;

    /**
     * The host must be an AppCompatActivity with a support action bar, otherwise the cast or the
     * action bar access fails.
     */
    protected void setupActionBar(LayoutInflater inflater) {
        customActionBarView = inflater.inflate(R.layout.actionbar_edit, null);

        acceptText = (TextView) customActionBarView.findViewById(R.id.actionbar_accept_text);
        acceptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptClicked();
            }
        });

        cancelText = (TextView) customActionBarView.findViewById(R.id.actionbar_cancel_text);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The mask covers home, custom and title while only custom is set, so home and title are
        // turned off and the custom view is the only content.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(customActionBarView);
    }

    protected abstract void onAcceptClicked();

    /**
     * The default cancel finishes the host activity without setting a result.
     */
    protected void onCancelClicked() {
        getActivity().finish();
    }

}
