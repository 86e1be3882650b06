/*
 * Lets the scan service report scan start outcome and its destruction.
 */
package com.aldenor.blesdk.service;

public interface BleScanServiceCallBack {
    void onSuccessStartScan();
    void onErrorStartScan(String message);
    void onScanServiceDestroyed();
}
