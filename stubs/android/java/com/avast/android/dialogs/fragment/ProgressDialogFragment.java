/*
 * Builds an indeterminate ProgressDialog from the message and the touch-outside flag that its
 * builder stored, and shows it under the tag progress_dialog.
 */
package com.avast.android.dialogs.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.avast.android.dialogs.core.BaseDialogBuilder;

/**
 * Stand-in for the Avast android-styled-dialogs ProgressDialogFragment: a spinner with a message,
 * closed by dismissing the fragment.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new ProgressDialogBuilder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getCharSequence(BaseDialogBuilder.ARG_MESSAGE));
        dialog.setCanceledOnTouchOutside(getArguments().getBoolean(BaseDialogBuilder.ARG_CANCELABLE_ON_TOUCH_OUTSIDE));
        return dialog;
    }

    public static class ProgressDialogBuilder extends BaseDialogBuilder<ProgressDialogBuilder> {

        protected ProgressDialogBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager, ProgressDialogFragment.class, "progress_dialog");
        }

        @Override
        protected ProgressDialogBuilder self() {
            return this;
        }
    }
}
