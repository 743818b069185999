/*
 * No-argument callback; Logout calls it after emptying the saved account.
 */
package com.dorvafen.sdk;

// 由接入的应用实现：注销回调
public interface ILogout
{
    void onLogout();
}
