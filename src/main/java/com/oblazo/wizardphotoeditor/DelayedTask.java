/*
 * Schedules onDelayElapsed to run once, delayMillisec after construction, on the looper of the
 * thread that constructs the subclass.
 */
package com.oblazo.wizardphotoeditor;

import android.os.Handler;

public abstract class DelayedTask
{
    private Handler handler = new Handler();
    Runnable task;

    DelayedTask(int delayMillisec)
    {
        task = new Runnable() {
            @Override
            public void run() {
                onDelayElapsed();
            }
        };
        handler.postDelayed(task, delayMillisec);
    }

    abstract void onDelayElapsed();

 }
