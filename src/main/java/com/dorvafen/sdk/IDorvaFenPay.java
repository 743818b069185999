package com.dorvafen.sdk;

// 由接入的应用实现：支付结果回调，result 为服务器返回的 json
public interface IDorvaFenPay
{
    void onDorvafenPay(String result);
}
