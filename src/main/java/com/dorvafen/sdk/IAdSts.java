/*
 * One callback taking a string; DorvaFenTest sees the two ad parameters joined.
 */
package com.dorvafen.sdk;

// 由接入的应用实现：广告统计参数回调
public interface IAdSts
{
    void onAdSParam(String adValue);
}
