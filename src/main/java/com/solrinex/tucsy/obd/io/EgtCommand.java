/*
 * Requests PID 78 and keeps only the bank 1 sensor 2 exhaust temperature. fillBuffer first strips
 * the multi-frame headers from the raw reply, and the library then fills buffer with the data
 * bytes. performCalculations turns bytes 5 and 6 into degrees Celsius, which the getters report.
 */
package com.solrinex.tucsy.obd.io;

import com.github.pires.obd.commands.ObdCommand;
import com.solrinex.tucsy.Pid;

/**
 * Exhaust gas temperature, bank 1 sensor 2 (mode 01 PID 78). The reply is "41 78", a byte telling
 * which sensors are present, then two bytes for each of sensors 1 to 4: ((A * 256) + B) / 10 - 40
 * in degrees Celsius.
 */
public class EgtCommand extends ObdCommand {
    /**
     * Stays 0.0 until a reply has been calculated.
     */
    private float temperature = 0.0f;

    public EgtCommand() {
        super("01 78");
    }

    @Override
    protected void fillBuffer() {
        // The reply is longer than one CAN frame, so the adapter sends the byte count and then
        // numbered frames ("00B0:4178...1:..."). Both are dropped to leave the data bytes.
        if (rawData != null && rawData.contains(":")) {
            // substring(3) drops a three-character byte count ahead of the first frame number;
            // each frame index is one hex digit followed by a colon.
            rawData = rawData.substring(3).replaceAll("[0-9A-F]:", "");
        }
        super.fillBuffer();
    }

    /**
     * Example: bytes 0x1F and 0x40 give (0x1F00 + 0x40) / 10 - 40 = 8000 / 10 - 40 = 760 degrees.
     */
    @Override
    protected void performCalculations() {
        // buffer: 0x41, 0x78, sensors present, sensor 1 (2 bytes), sensor 2 (2 bytes), ...
        temperature = ((buffer.get(5) << 8) + buffer.get(6)) / 10f - 40f;
    }

    public float getTemperature() {
        return temperature;
    }

    @Override
    public String getFormattedResult() {
        return String.format("%.0f° C", temperature);
    }

    @Override
    public String getCalculatedResult() {
        return String.valueOf(temperature);
    }

    @Override
    public String getName() {
        return Pid.EXAUST_GAS_TEMPERATURE_BANK1_SENSOR2.getValue();
    }
}
