/*
 * Receives connectivity-change broadcasts and classifies the active network as none, Wi-Fi, a
 * mobile generation or unknown. It notifies listeners only when that class differs from the one
 * last stored in networkState. networkState starts at NETWORK_UNKNOWN, so the first broadcast
 * reporting any other class always fires. listeners is a raw list, and every element added must be
 * a NetworkStateListener, because each is cast on dispatch.
 */
package cn.beldero.cons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Iterator;

public class NetStateChangeReceiver extends BroadcastReceiver {
    public NetworkType networkState = NetworkType.NETWORK_UNKNOWN;
    public final ArrayList listeners = new ArrayList();
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action return early and leave networkState untouched.
        if(!"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // NETWORK_NO covers both a missing active network and one reported as unavailable.
        NetworkType stateCode = NetworkType.NETWORK_NO;
        if(activeNetInfo != null && activeNetInfo.isAvailable()) {
            if(activeNetInfo.getType()==ConnectivityManager.TYPE_WIFI){
                stateCode = NetworkType.NETWORK_WIFI;
            }else if(activeNetInfo.getType()== ConnectivityManager.TYPE_MOBILE){
                switch (activeNetInfo.getSubtype()){
                    case TelephonyManager.NETWORK_TYPE_GSM:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EDGE:{//2G
                        stateCode = NetworkType.NETWORK_2G;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_UMTS://3G
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:{
                        stateCode = NetworkType.NETWORK_3G;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_LTE://4G
                    // IWLAN is counted as 4G here.
                    case TelephonyManager.NETWORK_TYPE_IWLAN:{
                        stateCode = NetworkType.NETWORK_4G;
                        break;
                    }
                    case TelephonyManager.NETWORK_TYPE_NR: {
                        stateCode = NetworkType.NETWORK_5G;
                        break;
                    }
                    default:{
                        // Unlisted subtypes fall back to the subtype name: "WCDMA" in any case
                        // maps to 3G, and any other name not in this list maps to unknown.
                        String subTypeName = activeNetInfo.getSubtypeName();

                        if(subTypeName.equalsIgnoreCase("TD-SCDMA")||
                                subTypeName.equalsIgnoreCase("WCDMA")||
                                subTypeName.equalsIgnoreCase("CDMA2000")){//3G
                            stateCode = NetworkType.NETWORK_3G;
                        }else{
                            stateCode = NetworkType.NETWORK_UNKNOWN;
                        }
                    }
                }
            }else{
                // Connected networks that are neither Wi-Fi nor mobile, such as Ethernet, are
                // reported as unknown.
                stateCode = NetworkType.NETWORK_UNKNOWN;
            }
        }

        // For example, going from Wi-Fi to LTE fires onNetConnected(NETWORK_4G), a repeated LTE
        // broadcast fires nothing, and losing the network fires onNetDisconnected once.
        if(networkState!=stateCode){
            networkState = stateCode;
            if (stateCode == NetworkType.NETWORK_NO) {
                Iterator iterator = listeners.iterator();
                while(iterator.hasNext()) {
                    ((NetworkStateListener)iterator.next()).onNetDisconnected();
                }
            }else{
                for(Object element:listeners){
                    ((NetworkStateListener)element).onNetConnected(stateCode);
                }
            }
        }
    }

    public NetStateChangeReceiver() {
    }

    public static final int DEFAULT_CODE = 0;
}
