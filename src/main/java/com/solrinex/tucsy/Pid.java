/*
 * Maps OBD command names to the keys under which their readings are published. Most constants take
 * their value from AvailableCommandNames, so a reading's key stays tied to the name the library
 * command reports; the last two carry their names as literal strings. keyOf turns a command's name
 * into its key.
 */
package com.solrinex.tucsy;

import com.github.pires.obd.enums.AvailableCommandNames;

/**
 * The OBD readings the app publishes. Each constant's name is the key of its reading in the
 * engine status, and its value is the name the command reports through getName().
 */
public enum Pid {
    SPEED(AvailableCommandNames.SPEED.getValue()),
    ENGINE_RPM(AvailableCommandNames.ENGINE_RPM.getValue()),
    ENGINE_LOAD(AvailableCommandNames.ENGINE_LOAD.getValue()),
    THROTTLE_POS(AvailableCommandNames.THROTTLE_POS.getValue()),
    MAF(AvailableCommandNames.MAF.getValue()),
    FUEL_CONSUMPTION_RATE(AvailableCommandNames.FUEL_CONSUMPTION_RATE.getValue()),
    AIR_FUEL_RATIO(AvailableCommandNames.AIR_FUEL_RATIO.getValue()),
    DISTANCE_TRAVELED_AFTER_CODES_CLEARED(AvailableCommandNames.DISTANCE_TRAVELED_AFTER_CODES_CLEARED.getValue()),
    DISTANCE_TRAVELED_MIL_ON(AvailableCommandNames.DISTANCE_TRAVELED_MIL_ON.getValue()),
    ENGINE_OIL_TEMP(AvailableCommandNames.ENGINE_OIL_TEMP.getValue()),
    ENGINE_COOLANT_TEMP(AvailableCommandNames.ENGINE_COOLANT_TEMP.getValue()),
    CONTROL_MODULE_VOLTAGE(AvailableCommandNames.CONTROL_MODULE_VOLTAGE.getValue()),
    DTC_NUMBER(AvailableCommandNames.DTC_NUMBER.getValue()),
    TROUBLE_CODES(AvailableCommandNames.TROUBLE_CODES.getValue()),
    VIN(AvailableCommandNames.VIN.getValue()),
    /**
     * The literal must equal exactly what the matching command's getName() returns, or keyOf will
     * not find it.
     */
    EXAUST_GAS_TEMPERATURE_BANK1_SENSOR2("Exhaust Gas Temperature Bank 1 Sensor 2"),
    COMMANDED_EGR("Commanded EGR");

    private final String value;

    Pid(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The key of the command named cmdName. A name that is not listed here, such as the
     * adapter's setup commands, is returned unchanged.
     */
    public static String keyOf(String cmdName) {
        // A linear scan over the few constants; if two constants ever shared a value, the first
        // declared would win.
        for (Pid pid : values()) {
            if (pid.value.equals(cmdName)) {
                return pid.name();
            }
        }
        // Example: keyOf of SPEED's value gives "SPEED", while a name not listed comes back as
        // given.
        return cmdName;
    }
}
