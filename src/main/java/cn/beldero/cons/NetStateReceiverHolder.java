/*
 * Holds one NetStateChangeReceiver, created at class load and shared process-wide.
 */
package cn.beldero.cons;

public abstract class NetStateReceiverHolder {
    public static final NetStateChangeReceiver netStateReceiver = new NetStateChangeReceiver();
}
