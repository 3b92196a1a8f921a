/*
 * Callback contract for four actions, keyed by a record index or a URL: log in with an ActionType,
 * open a URL, refresh a notification count and switch record.
 */
package com.ixtatix.instantphr.iphr.model;

import com.ixtatix.instantphr.iphr.database.ActionType;

public interface ReadingCallback {
    void onLogin(ActionType action, int recordIndex, boolean notification);

    void onOpenUrl(String url, boolean notification);

    void onRefreshNotificationCount(int recordIndex);

    void onSwitchRecord(int recordIndex);
}
