/*
 * Lets other code ask the history screen to reload its list.
 */
package com.prirara.zeo.ui.interfaces;

public interface ICallHistoryFragment {
    void reloadCalllog();
}
