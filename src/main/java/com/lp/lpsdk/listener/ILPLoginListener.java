/*
 * Called on the main thread with the parsed login answer.
 */
package com.lp.lpsdk.listener;

import com.lp.lpsdk.app.LPLoginResultInfo;

//登录结果回调
public interface ILPLoginListener {
    void LPLoginInfo(LPLoginResultInfo info);
}
