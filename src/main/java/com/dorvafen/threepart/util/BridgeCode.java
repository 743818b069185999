/*
 * Shared mutable statics: Init sets threepart_payover_url, while startPay fills payMap, uid and
 * sku.
 */
package com.dorvafen.threepart.util;

import java.util.HashMap;

public class BridgeCode
{
    public static String threepart_payover_url;
    public static HashMap<String, String> payMap;
    public static String order;
    public static String desc;
    public static String money;
    public static String uid;
    public static String sku;
}
