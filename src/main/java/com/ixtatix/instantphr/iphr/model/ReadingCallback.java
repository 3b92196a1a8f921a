package com.ixtatix.instantphr.iphr.model;

import com.ixtatix.instantphr.iphr.database.ActionType;

public interface ReadingCallback {
    void onReadingChanged(ActionType actionType, int effectiveSequenceIndex, boolean isSequenceEnabled);

    void onTextChanged(String text, boolean isTextEntered);

    void onPositionChanged(int pos);

    void onCountChanged(int numberOfRecordEnabled);
}
