/*
 * Carries no request: it is built with an empty command string, computes nothing and reports empty
 * results, so only its type and its name mark where a batch of queued readings ends.
 */
package com.solrinex.tucsy.obd.io;

import com.github.pires.obd.commands.ObdCommand;

/**
 * Marks the end of a batch in the job queue. It is never sent to the adapter: the queue skips it
 * and the result handler publishes the readings of the batch when it reaches it.
 */
public class CycleEndCommand extends ObdCommand {

    public CycleEndCommand() {
        super("");
    }

    @Override
    protected void performCalculations() {
        // nothing is read for this command, so there is nothing to calculate
    }

    @Override
    public String getFormattedResult() {
        return "";
    }

    @Override
    public String getCalculatedResult() {
        return "";
    }

    @Override
    public String getName() {
        return "Cycle End";
    }
}
