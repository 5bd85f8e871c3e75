/*
 * Reports one attempt's statistic by writing it as one log line.
 */
package net.rentarex;

import android.util.Log;

public class ReportTask implements Runnable {

    private final RequestStatistic mStatistic;

    public ReportTask(RequestStatistic statistic) {
        mStatistic = statistic;
    }

    @Override
    public void run() {
        Log.i("rentarex.report", mStatistic.toString());
    }
}
