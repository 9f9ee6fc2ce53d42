/*
 * Called on the main thread once init has applied the config.
 */
package com.lp.lpsdk.listener;

//初始化完成回调
public interface ILPInitListener {
    void onInitFinish();
}
