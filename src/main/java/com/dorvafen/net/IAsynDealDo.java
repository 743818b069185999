package com.dorvafen.net;

public interface IAsynDealDo
{
    // 在主线程处理 IAsynDealRun 的结果
    void dealDo(Object result);
}
