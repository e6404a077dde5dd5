/*
 * Callbacks for a network connection, with its NetworkType, and for disconnection.
 */
package cn.beldero.cons;

public interface NetworkStateListener {
    void onNetConnected(NetworkType networkType);

    void onNetDisconnected();
}
