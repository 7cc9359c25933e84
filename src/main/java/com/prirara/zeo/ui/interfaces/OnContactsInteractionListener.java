/*
 * Callback for a number picked from the call history list.
 */
package com.prirara.zeo.ui.interfaces;

public interface OnContactsInteractionListener {
    void onHistoryContactSelected(String contactNo);
}
