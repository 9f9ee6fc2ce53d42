/*
 * Called on the main thread when a pay answer has paid true.
 */
package com.lp.lpsdk.listener;

//支付成功回调
public interface ILPExchangeListener {
    void paymentSuccess();
}
