/*
 * Callbacks a host implements to receive card-load progress, results and failures.
 */
package com.peltezo.idthaibaselib;

public interface IDThaiBaseListener {
    void onIDThaiLoadProgress(int percent);   // 0 -100%
    void onIDThaiLoadCompleted(IDCardData data);
    void onIDThaiLoadError(int status, String message);
}
