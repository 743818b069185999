/*
 * Process-wide settings: the server root and the endpoint URLs built from it, plus PACKAGE_NAME,
 * which Init fills.
 */
package com.dorvafen.sdk.util;

public class Config
{
    public static String PACKAGE_NAME = "";

    // 后台服务器地址，由系统属性 dorvafen.server 设置，默认为本机
    public static String SERVER = System.getProperty("dorvafen.server", "http://localhost:8080");

    /**
     * Built once when the class loads, so changing dorvafen.server afterwards leaves them
     * unchanged.
     */
    public static String loginUrl = SERVER + "/login";
    public static String payUrl = SERVER + "/pay";
    public static String threepart_payover_url = SERVER + "/threepart/payover";
    public static String autoLoginUrl = SERVER + "/autologin";
    public static String ORDERID = SERVER + "/orderid";
    public static String GOOGLE_BACKEND_URL = SERVER + "/google";
    public static String paySuccessCall = SERVER + "/balance?";
}
