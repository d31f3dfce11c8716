// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask (Paper 1.21), for building and running the plug-in here.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, ALREADY_EXECUTED
    }
}
