/*
 * Setters put the message and the touch-outside flag into one Bundle. create() then instantiates
 * the fragment class by name with that Bundle as its arguments, adds the request code, sets the
 * target and the cancelable flag, and show adds the fragment under the tag. self() lets the
 * setters chain in the subclass type.
 */
package com.avast.android.dialogs.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for the Avast android-styled-dialogs BaseDialogBuilder: collects what the dialog shows
 * into the fragment's arguments (so it survives recreation) and shows the fragment.
 */
public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {

    public static final int DEFAULT_REQUEST_CODE = -42;
    public static final String ARG_REQUEST_CODE = "request_code";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_oto";

    protected final Context mContext;
    protected final Bundle mArgs = new Bundle();
    private final FragmentManager mFragmentManager;
    private final Class<? extends DialogFragment> mClass;
    private final String mTag;
    private boolean mCancelable = true;
    private Fragment mTargetFragment;
    private int mRequestCode = DEFAULT_REQUEST_CODE;

    protected BaseDialogBuilder(Context context, FragmentManager fragmentManager,
                                Class<? extends DialogFragment> clazz, String tag) {
        mContext = context.getApplicationContext();
        mFragmentManager = fragmentManager;
        mClass = clazz;
        mTag = tag;
        mArgs.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true);
    }

    protected abstract T self();

    public T setMessage(CharSequence message) {
        mArgs.putCharSequence(ARG_MESSAGE, message);
        return self();
    }

    public T setMessage(int messageResId) {
        return setMessage(mContext.getText(messageResId));
    }

    public T setMessage(int messageResId, Object... formatArgs) {
        return setMessage(mContext.getString(messageResId, formatArgs));
    }

    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public T setCancelableOnTouchOutside(boolean cancelable) {
        mArgs.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelable);
        return self();
    }

    public T setTargetFragment(Fragment fragment, int requestCode) {
        mTargetFragment = fragment;
        mRequestCode = requestCode;
        return self();
    }

    private DialogFragment create() {
        mArgs.putInt(ARG_REQUEST_CODE, mRequestCode);
        DialogFragment fragment = (DialogFragment) Fragment.instantiate(mContext, mClass.getName(), mArgs);
        if (mTargetFragment != null) {
            fragment.setTargetFragment(mTargetFragment, mRequestCode);
        }
        fragment.setCancelable(mCancelable);
        return fragment;
    }

    public DialogFragment show() {
        DialogFragment fragment = create();
        fragment.show(mFragmentManager, mTag);
        return fragment;
    }

    public DialogFragment showAllowingStateLoss() {
        DialogFragment fragment = create();
        mFragmentManager.beginTransaction().add(fragment, mTag).commitAllowingStateLoss();
        return fragment;
    }
}
