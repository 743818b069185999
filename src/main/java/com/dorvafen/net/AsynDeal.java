/*
 * Runs a task on a new background thread, then hands its result to a callback on the main thread;
 * each execute() call starts a fresh thread.
 */
package com.dorvafen.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AsynDeal
{
    private Context context;
    private IAsynDealRun asynDealRun;
    private IAsynDealDo asynDealDo;

    public AsynDeal(Context context, IAsynDealRun asynDealRun, IAsynDealDo asynDealDo)
    {
        this.context = context;
        this.asynDealRun = asynDealRun;
        this.asynDealDo = asynDealDo;
    }

    public void execute()
    {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Object result = asynDealRun.run();
                // Posting through the main-looper Handler puts dealDo on the UI thread; if run()
                // throws, nothing is posted and dealDo never runs.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        asynDealDo.dealDo(result);
                    }
                });
            }
        }).start();
    }
}
