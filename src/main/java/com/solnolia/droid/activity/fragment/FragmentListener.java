/*
 * Callbacks for a fragment closing, with or without a code, or changing.
 */
package com.solnolia.droid.activity.fragment;

public interface FragmentListener {

    void onDismissCode(int code);

    void onDismiss();

    void onFragmentChange(String tag);
}
