package info.dravedor.command;

import java.util.HashMap;
import java.util.Map;

/**
 * A command of a type with its named arguments, for a CommandHandler.
 */
public class Command {

    private CommandType commandType;

    private Map<String, String> commandArgs = new HashMap<>();

    public Command(CommandType commandType) {
        this.commandType = commandType;
    }

    public void addCommandArg(String name, String value) {
        commandArgs.put(name, value);
    }

    public String getCommandArg(String name) {
        return commandArgs.get(name);
    }
}
