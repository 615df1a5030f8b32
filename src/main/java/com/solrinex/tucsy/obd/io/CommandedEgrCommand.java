/*
 * Reads the commanded EGR position with the library's percentage command, sending mode 01 PID 2C
 * and naming the result from Pid.
 */
package com.solrinex.tucsy.obd.io;

import com.github.pires.obd.commands.PercentageObdCommand;
import com.solrinex.tucsy.Pid;

/**
 * Commanded EGR (mode 01 PID 2C), in percent: A * 100 / 255.
 */
public class CommandedEgrCommand extends PercentageObdCommand {

    public CommandedEgrCommand() {
        super("01 2C");
    }

    @Override
    public String getName() {
        return Pid.COMMANDED_EGR.getValue();
    }
}
