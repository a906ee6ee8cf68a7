package ca.velvavex.duo.util;

/**
 * A callback that takes one value of type T.
 */
public interface ResultRunnable<T> {
    void run(T t);
}
