package ca.velvavex.btle.util;

/**
 * A sort of reverse consumer which can be used to return the result of async methods. See {@link
 * java.util.function.Consumer} for what a consumer is however.
 */
public interface ResultRunnable<T> {
  /**
   * May be called from any thread the listener chooses; takes the value to send back.
   */
  void run(T result);
}
