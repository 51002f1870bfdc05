package com.avast.android.dialogs.iface;

/**
 * Stand-in for the Avast android-styled-dialogs listener: receives the button clicks of a
 * SimpleDialogFragment with the request code the dialog was built with.
 */
public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
