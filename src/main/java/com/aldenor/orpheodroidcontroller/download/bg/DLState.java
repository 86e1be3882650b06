/*
 * Lifecycle states of one asset download, which begins at INITIAL.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

public enum DLState{
    DOWNLOADED, DOWNLOADING, PAUSED, INITIAL, UPDATE, WAITING_IN_QUEUE, CANCELED;
}
