/*
 * Runs as a started Android service that keeps the SDK's background machinery alive and reacts to
 * network changes. onStartCommand calls start, which is guarded by a static flag. start registers
 * a shutdown receiver and creates a background HandlerThread. It then seeds the shared
 * NetworkService state from ConnectivityManager, registers a ConnectivityReceiver for connectivity
 * broadcasts, adds its handler to NetworkService.handlers under the NETWORK code, and starts a
 * second thread whose looper goes to ChatHandler. handleNetwork runs on the network thread; it
 * compares the stored state with the new one and reconnects the session on certain transitions.
 * onDestroy calls stop, which undoes these steps.
 */
package com.quavenia.im.chat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.network.ConnectivityReceiver;
import com.quavenia.im.chat.common.network.NetworkService;
import com.quavenia.im.chat.common.network.NetworkState;
import com.quavenia.im.chat.manager.ChatHandler;
import com.quavenia.im.chat.manager.JXChatManager;
import com.quavenia.im.chat.manager.JXSession;
import com.quavenia.im.util.log.JXLog;

/**
 * 该类提供一个核心服务供其他模块使用
 *
 */
public class JXCoreService extends Service {
    private final String className = "core";
    public final static String INTENTS = "com.quavenia.im.chat.JXCoreService";

    /**
     * Message what value that handleNetwork acts on; it is also the value stored with the handler
     * in NetworkService.handlers.
     */
    private final static int NETWORK = 1;

    /**
     * Static, so network state and receiver are shared by every instance of the service and by any
     * code calling getNetworkService.
     */
    private static NetworkService networkService = new NetworkService();
    /**
     * Static, so the start/stop guard is shared by every instance of the service.
     */
    private static boolean started = false;
    private Handler networkHandler;
    private HandlerThread networkHandlerThread = null;
    private HandlerThread burnThread = null;

    /**
     * Recreates the NetworkService if the field has become null, so callers always get a non-null
     * object.
     */
    public static NetworkService getNetworkService() {
        if(networkService == null){
            networkService = new NetworkService();
        }
        return networkService;
    }

    public JXCoreService() {}
    
    /**
     * Starts a background-priority thread and hands its looper to ChatHandler. releaseBurnHandler
     * later quits the thread and releases ChatHandler.
     */
    private void initBurnHandler(){
    	burnThread = new HandlerThread("brunThread", Process.THREAD_PRIORITY_BACKGROUND);
    	burnThread.start();
    	ChatHandler.init(burnThread.getLooper());
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent){
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    private static boolean isStarted(){
        return started;
    }

    /**
     * Because of the started flag, repeated start commands create no extra threads or receivers.
     * The method returns true in every case.
     */
    private boolean start(){
        if(!started){
        	registerShutdownReceiver();
            
        	networkHandlerThread = new HandlerThread("networkHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        	networkHandlerThread.start();
            NetworkService network = getNetworkService();
            // Depends on JXApplication having set its context before starting this service; a null
            // context here would throw.
            Context context = JXApplication.getInstance().getContext();
            ConnectivityManager connectivityManager
                    = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // With no active network, the stored state begins as DISCONNECTED; otherwise it is
            // built from the context and the active NetworkInfo.
            if(networkInfo == null){
                network.currentState = new NetworkState(NetworkState.ConnectionState.DISCONNECTED);
            }else{
                network.currentState = new NetworkState(context, networkInfo);
            }

            // The connectivity receiver is registered only when none is attached, so a receiver
            // left over from an earlier run is not registered twice.
            if(network.receiver == null){
                network.receiver = new ConnectivityReceiver();
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                JXApplication.getInstance().getContext().registerReceiver(network.receiver, filter);
            }

            // stop reads this flag to decide whether to unregister the connectivity receiver.
            network.running = true;
            // Messages to this handler run handleNetwork on networkHandlerThread, not on the main
            // thread.
            networkHandler = new Handler(networkHandlerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return handleNetwork(msg);
                }
            });
            // The handler is registered in the shared map under the NETWORK code, and stop removes
            // it by the same key.
            getNetworkService().handlers.put(networkHandler, NETWORK);
            initBurnHandler();
            started = true;
        }
        return true;
    }

    /**
     * Undoes start in reverse. Receivers are unregistered first, then the network thread is quit
     * and the burn thread released, and the flag is cleared only at the end.
     */
    private boolean stop(){
        if(started){
        	unregisterShutdownReceiver();
        	
            getNetworkService().handlers.remove(networkHandler);

            NetworkService networkService = getNetworkService();
            // When running is false, only a warning is logged and any receiver reference is left
            // in place.
            if(!networkService.running){
                JXLog.w(JXLog.Module.network, "netservice", "stop", "network did not started successfully.");
            }else{
                if(networkService.receiver != null){
                    JXApplication.getInstance().getContext().unregisterReceiver(networkService.receiver);
                    networkService.receiver = null;
                }
                networkService.running = false;
            }
            if(networkHandlerThread != null){
            	networkHandlerThread.quit();
            	networkHandlerThread = null;
            }
            
            releaseBurnHandler();
            started = false;
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId){
        // Runs on every start command; the started flag turns repeats into no-ops.
        start();
        return super.onStartCommand(intent,flags, startId);
    }

    @Override
    public void onDestroy(){
        stop();
        super.onDestroy();
    }

    /**
     * Only msg.what equal to NETWORK does any work. The method returns true for every message,
     * marking it handled.
     */
    public boolean handleNetwork(Message msg) {
        switch (msg.what) {
            case NETWORK:
                getNetworkService();
                NetworkService networkService = getNetworkService();
                // currentState is replaced by newState before comparing, so the next message is
                // compared against this state whether or not a change is found.
                NetworkState previous = networkService.currentState;
                NetworkState current = networkService.newState;
                networkService.currentState = current;
                
                // Any difference in connection state, type, mobile subtype or SSID counts as a
                // change. For example, Wi-Fi with the same state and type but an SSID going from
                // "A" to "B" is a change.
                boolean changed =
                		(previous.state != current.state) ||
                		(previous.type != current.type) ||
                		(previous.mobileType != current.mobileType) ||
                		(!previous.ssid.equals(current.ssid));
                
                // An unchanged state leaves the switch early, so no reconnect is triggered.
                if (!changed) {
                    JXLog.d(JXLog.Module.network, "netservice", "changed", "network not changed!");
                    break;
                }

                NetworkState.ConnectionState connection = current.state;
                int networkType = current.type;
                // The literal 1 equals ConnectivityManager.TYPE_WIFI, the same value as the case
                // label below.
                if(1 != networkType){
                    JXLog.d(JXLog.Module.network, "netservice", "changed", "network changed to not wifi");
                }

                // The transition stays null unless one of the pairs below matches. For example,
                // previous CONNECTED on TYPE_MOBILE and current CONNECTED on type 1 gives
                // MOBILE_TO_WIFI.
                NetworkState.NetworkChange networkSwitch = null;
                switch (previous.state){
                    case DISCONNECTED:
                        if(NetworkState.ConnectionState.CONNECTED == connection){
                            networkSwitch = networkSwitch.DISCONNECTED_TO_CONNECTED;
                        }
                        break;
                    case CONNECTED:
                        if(NetworkState.ConnectionState.DISCONNECTED == connection){
                            networkSwitch = networkSwitch.CONNECTED_TO_DISCONNECTED;
                        }else if(NetworkState.ConnectionState.CONNECTED == connection){
                            switch (previous.type){
                                case ConnectivityManager.TYPE_MOBILE:
                                    if(1 == networkType){
                                        networkSwitch = networkSwitch.MOBILE_TO_WIFI;
                                    }else if(networkType == ConnectivityManager.TYPE_MOBILE){
                                        JXLog.e(JXLog.Module.network, "netservice", "changed"
                                                , String.format("network changed MOBILE_TO_MOBILE: \nfrom %s\nto %s",
                                                previous, current));
                                    }
                                    break;
                                case ConnectivityManager.TYPE_WIFI:
                                    if(1 == networkType){
                                        // Wi-Fi to Wi-Fi counts as a switch only when the SSID
                                        // differs.
                                        if (! previous.ssid.equals(current.ssid)){
                                            networkSwitch = networkSwitch.WIFI_SSID_CHANGED;
                                        }
                                    }else if(networkType == ConnectivityManager.TYPE_MOBILE){
                                        networkSwitch = networkSwitch.WIFI_TO_MOBILE;
                                    }
                                    break;
                                default :
                                    break;
                            }
                        }
                        break;
                }

                // With no recognised transition, nothing else happens.
                if(networkSwitch != null){
                	JXLog.d(JXLog.Module.network, "netservice", "switchevt", "network changed event "+networkSwitch.name());
                	switch (networkSwitch) {
                		// A new connection, a change of network type or a new SSID each call
                		// reconnect on the shared session.
                		case DISCONNECTED_TO_CONNECTED:
                            // 网络连接
                            JXLog.d(JXLog.Module.network, "netservice", "switchevt", "network connectoin connected");
                            JXSession session = JXEntityFactory.getInstance().getSession();
                            session.reconnect();
                            break;

                        // Losing the connection is only logged; no session call is made.
                        case CONNECTED_TO_DISCONNECTED:
                            // 网络断开
                            JXLog.d(JXLog.Module.network, "netservice", "switchevt", "network connection disconnected");
                            break;

                        case MOBILE_TO_WIFI:
                            JXLog.d(JXLog.Module.network, "netservice", "switchevt", "network from mobile to wifi");
                            JXEntityFactory.getInstance().getSession().reconnect();
                            break;

                        case WIFI_TO_MOBILE:
                            JXLog.d(JXLog.Module.network, "netservice", "switchevt", "network from wifi to mobile");
                            JXEntityFactory.getInstance().getSession().reconnect();
                            break;

                        case WIFI_SSID_CHANGED:
                            JXLog.d(JXLog.Module.network, "netservice", "switchevt", "wifi ssid changed");
                            JXEntityFactory.getInstance().getSession().reconnect();
                            break;

                        default:
                        	break;
                	}
                }
                break;
        }
        return true;
    }
    
    /**
     * On device shutdown, asks JXChatManager to disconnect asynchronously so the receiver returns
     * without waiting.
     */
    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_SHUTDOWN.equals(action)){
            	JXLog.d(JXLog.Module.login, "core", "onreceive", "device shutdown~");
            	JXChatManager.getInstance().disconnectAsync();
            }
        }
    };
    
    /**
     * Registered on the application context; unregisterShutdownReceiver must use the same context
     * to remove it.
     */
    private void registerShutdownReceiver(){
    	IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        getApplication().getApplicationContext().registerReceiver(shutdownReceiver, intentFilter);
    }
    private void unregisterShutdownReceiver(){
        getApplication().getApplicationContext().unregisterReceiver(shutdownReceiver);
    }
    
    /**
     * ChatHandler.release is called even when the thread has already been released.
     */
    private void releaseBurnHandler(){
    	if(burnThread != null){
    		burnThread.quit();
    		burnThread = null;
    	}
    	ChatHandler.release();
    }
}
