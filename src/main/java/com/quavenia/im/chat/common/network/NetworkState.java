/*
 * Snapshots one network change: connected or not, mobile or Wi-Fi, a coarse mobile generation
 * code, and the Wi-Fi SSID. The context constructor derives these from a NetworkInfo and system
 * services; toString turns them back into readable labels.
 */
package com.quavenia.im.chat.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * 网络状态
 */
public final class NetworkState {
    /**
     * Defaults describe no network: a null NetworkInfo leaves all four fields as set here.
     */
    public ConnectionState state = ConnectionState.DISCONNECTED;
    public int type = -1;
    /**
     * Holds one of three codes, 1, 6 or 13, for 2G, 3G and 4G, or 0 when the network is not
     * mobile.
     */
    public int mobileType = 0;
    public String ssid = "";

    public enum ConnectionState {
        CONNECTED, DISCONNECTED
    }

    public enum NetworkChange {
        DISCONNECTED_TO_CONNECTED, CONNECTED_TO_DISCONNECTED, MOBILE_TO_WIFI, WIFI_TO_MOBILE, WIFI_SSID_CHANGED
    }

    /**
     * Any non-null info is treated as connected when its type is mobile or Wi-Fi, without checking
     * the info's own state.
     */
    public NetworkState(Context context, NetworkInfo currentNetworkInfo) {
        if (currentNetworkInfo != null) {
            int type = currentNetworkInfo.getType();
            state = ConnectionState.CONNECTED;
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    this.type = ConnectivityManager.TYPE_MOBILE;
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    int networkType = tm.getNetworkType();

                    // 2G: (TelephonyManager)
                    // NETWORK_TYPE_GPRS= 1
                    // NETWORK_TYPE_EDGE= 2
                    // NETWORK_TYPE_CDMA= 4
                    int mt2g = 1;
                    
                	// 3G: (TelephonyManager)
                    // NETWORK_TYPE_UMTS= 3
                    // NETWORK_TYPE_EVDO_0= 5
                    // NETWORK_TYPE_EVDO_A= 6
                    // NETWORK_TYPE_1xRTT= 7
                    // NETWORK_TYPE_HSDPA= 8
                    // NETWORK_TYPE_HSUPA= 9
                    // NETWORK_TYPE_HSPA= 10
                    int mt3g = 6;
                    
                    // 4G: (TelephonyManager)
                    // NETWORK_TYPE_LTE= 13
                    // NETWORK_TYPE_EHRPD= 14
                    // NETWORK_TYPE_HSPAP= 15
                    int mt4g = 13;
                    
                    // Collapses the telephony network type to one code per generation, e.g. HSDPA
                    // (8) maps to mt3g, so mobileType is 6 and toString shows HSPA.
                    switch (networkType) {
                    	case 1: mobileType = mt2g;break;
                    	case 2: mobileType = mt2g;break;
                    	case 4: mobileType = mt2g;break;
                    	
                    	case 3: mobileType = mt3g;break;
                    	case 5: mobileType = mt3g;break;
                    	case 6: mobileType = mt3g;break;
                    	case 7: mobileType = mt3g;break;
                    	case 8: mobileType = mt3g;break;
                    	case 9: mobileType = mt3g;break;
                    	case 10: mobileType = mt3g;break;
                    	
                    	case 13: mobileType = mt4g;break;
                    	case 14: mobileType = mt4g;break;
                    	case 15: mobileType = mt4g;break;
                    	
                    	// Unlisted types, including unknown (0), count as 3G.
                    	default:
                    		mobileType = mt3g;
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    this.type = ConnectivityManager.TYPE_WIFI;
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    ssid = wifiInfo.getSSID();
                    break;
                // Any other transport type resets the snapshot to disconnected with type -1.
                default:
                    state = ConnectionState.DISCONNECTED;
                    this.type = -1;
            }
        }
    }

    /**
     * Builds a snapshot with only the given state; the other fields keep their defaults.
     */
    public NetworkState(ConnectionState dis) {
        this.state = dis;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("Network{")
                .append("state=").append(state.name())
                .append(",type=");
        // type is -1 for an absent network or any transport other than mobile or Wi-Fi, which
        // prints Unknow.
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE: s.append("Mobile");break;
            case ConnectivityManager.TYPE_WIFI: s.append("Wifi");break;
            default:
            	s.append("Unknow");
        }
        s.append(",mobileType=");
        // Labels only the three codes the constructor stores; 0 prints Unknow.
        switch(mobileType) {
	        case 1: s.append("GPRS");break;
	        case 6: s.append("HSPA");break;
	        case 13: s.append("LTE");break;
	        default:
	        	s.append("Unknow");
        }
        s.append(",")
                .append("ssid=").append(ssid)
                .append("}");
        return s.toString();
    }

}
