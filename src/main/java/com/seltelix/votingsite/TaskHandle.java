package com.seltelix.votingsite;

/** A scheduled task that can be cancelled. */
@FunctionalInterface
public interface TaskHandle {
    /**
     * Implementations are expected to tolerate a task that already ran or was cancelled.
     */
    void cancel();
}
