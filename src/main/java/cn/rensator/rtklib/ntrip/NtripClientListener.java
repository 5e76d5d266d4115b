/*
 * Callbacks NtripClient uses to hand over each received data block and each integer status code,
 * both called on the client's worker thread.
 */
package cn.rensator.rtklib.ntrip;

public interface NtripClientListener {
    void onDataReceived(byte[] bytes);

    void onStatus(int st);
}
