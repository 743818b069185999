/*
 * Background step for AsynDeal; whatever it returns, null included, reaches dealDo.
 */
package com.dorvafen.net;

public interface IAsynDealRun
{
    // 在后台线程执行，返回结果交给 IAsynDealDo
    Object run();
}
