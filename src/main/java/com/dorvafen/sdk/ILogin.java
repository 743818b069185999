package com.dorvafen.sdk;

// 由接入的应用实现：登录成功回调，result 为登录结果 json
public interface ILogin
{
    void onLoginSuccess(String result);
}
