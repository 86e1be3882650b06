/*
 * Names the download strategies a process reports through getType.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

public enum DownloadProcessType {

    COMPLETE, PROGRESSIVE, SPECIFIC
}
