/**
 * Callback taking one address string; OpenRoutine implements it by queuing the address.
 */
public interface OnOpenRoutine {
    void routine(String address);
}
