package com.solrinex.tucsy;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceMILOnCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.DtcNumberCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.control.VinCommand;
import com.github.pires.obd.commands.engine.LoadCommand;
import com.github.pires.obd.commands.engine.MassAirFlowCommand;
import com.github.pires.obd.commands.engine.OilTempCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.ThrottlePositionCommand;
import com.github.pires.obd.commands.fuel.AirFuelRatioCommand;
import com.github.pires.obd.commands.fuel.ConsumptionRateCommand;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperatureCommand;
import com.solrinex.tucsy.obd.io.CommandedEgrCommand;
import com.solrinex.tucsy.obd.io.EgtCommand;

import java.util.ArrayList;

/**
 * Builds the commands of one polling pass, as new instances.
 */
public class CommandQueue {

    /**
     * @param engineType gasoline | diesel; a diesel also reads the exhaust temperature and EGR
     *                   that tell a DPF regeneration
     * @param full       also the slowly changing temperatures
     * @param all        also the slow group: module voltage, trouble codes, distance with MIL on, VIN
     * @param optional   also the air-fuel ratio
     */
    public static ArrayList<ObdCommand> build(String engineType, boolean full, boolean all, boolean optional) {
        ArrayList<ObdCommand> commands = new ArrayList<>();
        commands.add(new SpeedCommand());
        commands.add(new RPMCommand());
        commands.add(new ConsumptionRateCommand());
        commands.add(new MassAirFlowCommand());
        commands.add(new LoadCommand());
        commands.add(new ThrottlePositionCommand());
        commands.add(new DistanceSinceCCCommand());
        if ("diesel".equals(engineType)) {
            commands.add(new EgtCommand());
            commands.add(new CommandedEgrCommand());
        }
        if (full) {
            commands.add(new OilTempCommand());
            commands.add(new EngineCoolantTemperatureCommand());
        }
        if (all) {
            commands.add(new ModuleVoltageCommand());
            commands.add(new DtcNumberCommand());
            commands.add(new TroubleCodesCommand());
            commands.add(new DistanceMILOnCommand());
            commands.add(new VinCommand());
        }
        if (optional) {
            commands.add(new AirFuelRatioCommand());
        }
        return commands;
    }
}
