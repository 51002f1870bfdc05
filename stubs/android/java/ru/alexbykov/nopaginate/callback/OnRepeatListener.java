package ru.alexbykov.nopaginate.callback;

/**
 * Stand-in for NoPaginate's OnRepeatListener: the error row's "repeat" action.
 */
public interface OnRepeatListener {

    void onClickRepeat();
}
