package info.dravedor.command;

public enum CommandType {
    PromoteEntity
}
