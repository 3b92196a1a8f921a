/*
 * Three progress-indicator states, declared in the order NotShowing, ShowProgress, HideProgress.
 */
package com.ixtatix.instantphr.iphr.model.session;

public enum ProgressState {
    NotShowing,
    ShowProgress,
    HideProgress;
}
