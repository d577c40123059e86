/*
 * Callback contract that OneKeyForceStop calls from its worker thread to report a cleanup's result
 * and completion.
 */
package com.android.launcher.util.shell;

public interface IOneKeyKillProcessListener {
    
    public void onKillProcess(String appName);
    
    public void onKillResult(String freeSize, String freeSizeText, String speedValue);
    
    public void onKillFinish(int id, String str);
}
