package cn.beldero.cons;

/**
 * Network classes; the ordinal is the number native code receives, so the order is fixed.
 */
public enum NetworkType {
    NETWORK_WIFI,
    NETWORK_2G,
    NETWORK_3G,
    NETWORK_4G,
    NETWORK_5G,
    NETWORK_UNKNOWN,
    NETWORK_NO
}
