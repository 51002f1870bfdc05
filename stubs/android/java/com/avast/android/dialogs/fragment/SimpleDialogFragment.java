/*
 * Builds an AlertDialog from the title, message and button texts that SimpleDialogBuilder put in
 * the arguments; a button appears only when its text was set. Each click goes, with the stored
 * request code, to the target fragment when one was set, or to nothing if that fragment is not a
 * listener. Without a target, it goes to the activity if the activity is a listener.
 */
package com.avast.android.dialogs.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.avast.android.dialogs.core.BaseDialogBuilder;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

/**
 * Stand-in for the Avast android-styled-dialogs SimpleDialogFragment: an AlertDialog with title,
 * message and buttons whose clicks go to the ISimpleDialogListener with the request code: the
 * target fragment when one was set, else the activity.
 */
public class SimpleDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_POSITIVE = "positive_button";
    private static final String ARG_NEGATIVE = "negative_button";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence(ARG_TITLE))
                .setMessage(args.getCharSequence(BaseDialogBuilder.ARG_MESSAGE));
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ISimpleDialogListener listener = getListener();
                if (listener == null) {
                    return;
                }
                int requestCode = args.getInt(BaseDialogBuilder.ARG_REQUEST_CODE);
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onPositiveButtonClicked(requestCode);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    listener.onNegativeButtonClicked(requestCode);
                } else {
                    listener.onNeutralButtonClicked(requestCode);
                }
            }
        };
        if (args.containsKey(ARG_POSITIVE)) {
            builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE), onClick);
        }
        if (args.containsKey(ARG_NEGATIVE)) {
            builder.setNegativeButton(args.getCharSequence(ARG_NEGATIVE), onClick);
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(BaseDialogBuilder.ARG_CANCELABLE_ON_TOUCH_OUTSIDE));
        return dialog;
    }

    private ISimpleDialogListener getListener() {
        Fragment target = getTargetFragment();
        if (target != null) {
            return target instanceof ISimpleDialogListener ? (ISimpleDialogListener) target : null;
        }
        return getActivity() instanceof ISimpleDialogListener ? (ISimpleDialogListener) getActivity() : null;
    }

    public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {

        protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager, SimpleDialogFragment.class, "simple_dialog");
        }

        @Override
        protected SimpleDialogBuilder self() {
            return this;
        }

        public SimpleDialogBuilder setTitle(int titleResId) {
            mArgs.putCharSequence(ARG_TITLE, mContext.getText(titleResId));
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textResId) {
            mArgs.putCharSequence(ARG_POSITIVE, mContext.getText(textResId));
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textResId) {
            mArgs.putCharSequence(ARG_NEGATIVE, mContext.getText(textResId));
            return this;
        }
    }
}
