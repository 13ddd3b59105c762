/*
 * Records the wall-clock start in onPreExecute, on the calling thread. A subclass's doInBackground
 * passes that start and the current time to sleep, so the whole task lasts at least
 * MINIMUM_DURATION.
 */
package com.beldenix.newsfeeds;

import android.os.AsyncTask;

/**
 * An AsyncTask that can be padded to a minimum duration, so a progress indicator does not just
 * flash: doInBackground calls sleep(startTimestamp, now) before it returns.
 */
public abstract class SlowAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected static final long MINIMUM_DURATION = 2000L;
    protected long startTimestamp;

    @Override
    protected void onPreExecute() {
        startTimestamp = System.currentTimeMillis();
    }

    /** Sleeps for what remains of the minimum duration since start. */
    protected void sleep(long start, long now) {
        // E.g. a task done after 700 ms sleeps 1300 ms more, while one that took 2500 ms gets a
        // negative remainder and returns at once.
        long remaining = MINIMUM_DURATION - (now - start);
        if (remaining > 0) {
            try {
                // An interrupt ends the wait early and is only printed, so the task then finishes
                // short of the minimum.
                Thread.sleep(remaining);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
