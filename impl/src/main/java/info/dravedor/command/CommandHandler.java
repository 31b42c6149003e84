package info.dravedor.command;

public interface CommandHandler {

    void handle(Command command);
}
