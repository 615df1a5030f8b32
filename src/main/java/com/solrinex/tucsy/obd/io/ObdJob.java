/*
 * Pairs a command with a mutable run state that starts at NEW. enqueue in ObdQueueService sets
 * QUEUE_ERROR when queueing is interrupted, and the other states are left to the code that runs
 * the job.
 */
package com.solrinex.tucsy.obd.io;

import com.github.pires.obd.commands.ObdCommand;

/**
 * One command waiting in, or taken from, the job queue of ObdQueueService, with the state its run
 * left it in.
 */
public class ObdJob {

    public enum JobState {
        NEW,
        RUNNING,
        EXECUTION_ERROR,
        QUEUE_ERROR,
        NOT_SUPPORTED
    }

    private final ObdCommand command;
    private JobState state = JobState.NEW;

    public ObdJob(ObdCommand command) {
        this.command = command;
    }

    public ObdCommand getCommand() {
        return command;
    }

    public JobState getState() {
        return state;
    }

    public void setState(JobState state) {
        this.state = state;
    }
}
