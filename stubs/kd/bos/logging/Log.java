// Stand-in for the host platform's logger; "{}" in a message is filled from the arguments in turn.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
