/*
 * Goki hosts the Cocos2d-x game and links its native code to Android services. Native code calls
 * the public static methods. Some answer at once, such as the version, the device fingerprint and
 * the music setting. Others post a message to the single static Handler made in onCreate, so that
 * billing, download, exit and hiding the splash run on the main thread. Results go back to native
 * code only through PayCallback and BattQueryCallback. onResume and onPause work as a pair: a
 * screen wake lock and a battery receiver are held only while the activity is in the foreground.
 */
package com.obvilia.sologoki;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import cn.cmgame.billing.api.GameInterface;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Goki extends Cocos2dxActivity {

	/**
	 * Message codes for the Handler. Each static bridge method posts one of them, and
	 * handleMessage switches on it.
	 */
	private static final int HANDLER_PAY_MARK = 4097;
	private static final int HANDLER_DOWNLOAD = 4098;
	private static final int HANDLER_EXIT = 4099;
	private static final int HANDLER_LOADING = 4100;

	private static final String TAG = "Goki";
	private static final int INTENT_MARK = 8193;
	/**
	 * Static so that the static bridge methods can reach it. It stays null until onCreate runs,
	 * and Recharge, DownloadFile and ExitGame drop their request while it is null.
	 */
	private static Handler handler = null;
	private PowerManager pManager;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Set in onCreate. HANDLER_LOADING measures how long the splash has been shown against this
	 * time.
	 */
	private long _timeStamp;
	private String _orderid = "";

	
	static {
		// Loads the native game library when the class is initialised, so that the native methods
		// declared at the end of the class can bind.
		System.loadLibrary("cocos2dcpp");
		System.out.println(".so Loaded ");
		System.loadLibrary("cocos2dcpp");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // Taken before the splash is shown, so that the 3000 ms minimum display time counts from
        // here.
        _timeStamp = System.currentTimeMillis();
        mLogo.setVisibility(View.VISIBLE);
        mLogo.setImageResource(R.drawable.startup_landscape);
        
        // The billing library is set up before the Handler exists, so no doBilling or exit request
        // can reach it uninitialised.
        GameInterface.initializeApp(this);

        // Made on the thread running onCreate, which is the main thread, so every case below runs
        // there.
        handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_PAY_MARK: {
					String code = (String) msg.obj;
					System.out.println("\u6d60\ufffd\u7490\ufffdcode:"+ code);
					GameInterface.doBilling(getContext(), true, true, code, null,new GameInterface.IPayCallback() {
						@Override
						public void onResult(int resultCode, String billingIndex, Object arg) {
							// Maps the library's result code to a status prefix for native code: 1
							// gives "0|", 2 gives "2|" and 3 gives "1|". For example, result 3 for
							// index "005" sends "1|005". Any other code sends nothing.
							switch(resultCode){
								case 1:
									System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \u6d60\ufffd\u7490\ufffdcode:"+billingIndex );
									PayCallback("0|"+billingIndex);
								break;
								case 2:	
									System.out.println("\u6fb6\u8fab\u89e6 \u6d60\ufffd\u7490\ufffdcode:"+billingIndex );
									PayCallback("2|"+billingIndex);
								break;
								case 3:	
									System.out.println("\ufffd\ufffd\ufffd\u5a11\ufffd \u6d60\ufffd\u7490\ufffdcode:"+billingIndex );
									PayCallback("1|"+billingIndex);
								break;
							}
						}
					});
				}
					break;
				// Hands the URL to whatever activity handles ACTION_VIEW, then ends this activity
				// and the whole process, so the game does not keep running behind it.
				case HANDLER_DOWNLOAD:
					String url = (String) msg.obj;
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(uri);
					startActivity(it);
					finish();
					System.exit(0);
					break;
				case HANDLER_EXIT:
					// The library's exit dialog decides. Only a confirm ends the process; a cancel
					// leaves the game running.
					GameInterface.exit(getContext(), new GameInterface.GameExitCallback() {
						public void onConfirmExit() {
							finish();
							System.exit(0);
						}

						public void onCancelExit() {
						}
					});
					break;
				// Hides the splash only once more than 3000 ms have passed since onCreate;
				// otherwise the message re-posts itself for the time left. For example, a request
				// 1200 ms in is checked again 1800 ms later.
				case HANDLER_LOADING:
					long duration = System.currentTimeMillis() - _timeStamp;
					if (duration > 3000) {
						mLogo.setVisibility(View.GONE);
					} else {
						this.sendEmptyMessageDelayed(HANDLER_LOADING,
								3000 - duration);
					}
					break;
				}
			}
		};

        
        System.out.println("onCreate completed. ");
    }

    public Cocos2dxGLSurfaceView onCreateView() {
		// The chooser's arguments give 5/6/5 bits of red/green/blue, no alpha, a 16-bit depth
		// buffer and the 8-bit stencil buffer.
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Goki should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return glSurfaceView;
	}
    
    protected void onResume(){
    	super.onResume();
    	// keep the screen on while the activity is running
    	pManager = ((PowerManager) this.getSystemService(POWER_SERVICE));
		// A new lock is made on every resume. SCREEN_BRIGHT keeps the screen at full brightness,
		// and ON_AFTER_RELEASE keeps it lit briefly after release.
		mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		mWakeLock.acquire();
		
    	Log.v(TAG, "Hold the wakelock !");
    
		
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
		// at once and then again on every change.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		
			registerReceiver(BatteryQuantityReceiver, intentFilter);
			System.out.println("Register BatteryQuantityReceiver.");
		
    }
    
    protected void onPause(){
    	super.onPause();
    	// and release the wake lock
    	if(mWakeLock != null){
    		mWakeLock.release();
    	}
    	Log.v(TAG, "Release wakelock.");
    	
		// Depends on onResume having registered this same receiver. Registration and
		// unregistration rely on the two lifecycle calls alternating.
		unregisterReceiver(BatteryQuantityReceiver);
		System.out.println("Unregister BatteryQuantityReceiver.");
		
    }
    

	/**
	 * May be called from the native side off the main thread. The billing code goes to the
	 * Handler, so doBilling always runs on the main thread.
	 */
	public static void Recharge(String code) {
		System.out.println("\u951f\u79f8\u7889\u62f7\u652f\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
		if (handler != null) {
			Message msg = handler.obtainMessage(HANDLER_PAY_MARK);
			msg.obj = code;
			handler.sendMessage(msg);
		}
	}

	public static void DownloadFile(String url) {
		System.out.println(""+ url);
		if (handler != null) {
			Message msg = handler.obtainMessage(HANDLER_DOWNLOAD);
			msg.obj = url;
			handler.sendMessage(msg);
		}
	}

	/**
	 * The argument is ignored and the fixed return string carries no result. The exit happens
	 * later, when the dialog is answered.
	 */
	public static String ExitGame(String tmp) {
		System.out.println("Exit Game");
		if (handler != null) {
			Message msg = handler.obtainMessage(HANDLER_EXIT);
			handler.sendMessage(msg);
		}
		return "mei";
	}
	
	
	/**
	 * Returns this package's versionName. It falls back to an empty string if the lookup throws or
	 * the name is null or empty.
	 */
	public static String GetVersion(String tmp) {
		String verName = "";
		Context context = Goki.getContext();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            verName = pi.versionName;
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        if(verName==null || verName.length()<=0){
        	verName = "";
        }
        
		return verName;
	}
	
	/**
	 * Tells Java that native loading is done. The splash disappears no earlier than 3000 ms after
	 * onCreate.
	 */
	public static String LoadingCompleted(String tmp) {
		handler.sendEmptyMessage(HANDLER_LOADING);
		return "mei";
	}

	/**
	 * Returns "model|width*height|release|uniqueID|network". The network part is "wifi", the
	 * mobile subtype name, "NULL" when there is no active network, or empty for other network
	 * types.
	 */
	public static String GetUniquID(String tmp) {
		Context context = Goki.getContext();
		TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		String m_szImei = TelephonyMgr.getDeviceId(); // Requires READ_PHONE_STATE

		// "35" followed by thirteen digits, each the length of one Build field mod 10. For
		// example, a MODEL of length 7 adds the digit 7.
		String m_szDevIDShort = "35" + 
				(Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + 
				(Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + 
				(Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + 
				(Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + 
				(Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + 
				(Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + 
				(Build.USER.length() % 10); // 15 digits
		
		
		String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String m_szWLANMAC;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
		BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String m_szBTMAC = "";
		if (m_BluetoothAdapter != null)
			m_szBTMAC = m_BluetoothAdapter.getAddress();
		
		// Any null part becomes the text "null" through string concatenation, so the hash input is
		// never null.
		String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC + m_szBTMAC;
		// compute md5
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		messageDigest.update(m_szLongID.getBytes(),0, m_szLongID.length());
		byte[] md5Data = messageDigest.digest();

		String m_szUniqueID = new String();
		// Each byte is masked to 0–255 and padded to two hex digits. For example, 0x0A gives "0a"
		// rather than "a", so the ID is always 32 characters.
		for (int i = 0; i < md5Data.length; i++) {
			int b = (0xFF & md5Data[i]);
			if (b <= 0xF)
				m_szUniqueID += "0";
			m_szUniqueID += Integer.toHexString(b);
		}
		m_szUniqueID = m_szUniqueID.toUpperCase();
		System.out.println("Android Unique Device ID\n\n\n\n"+ "IMEI:> " + m_szImei +"\n"+ "DeviceID:> " + m_szDevIDShort + "\n"+ "AndroidID:> " + m_szAndroidID + "\n"+ "WLANMAC:> " + m_szWLANMAC + "\n" + "BTMAC:> " + m_szBTMAC + "\n\n"+ "UNIQUE ID:>" + m_szUniqueID+ "\n\n\n" + "(C) 2011 - devid.example");
		
		StringBuilder sb = new StringBuilder();
		sb.append(Build.MODEL).append("|");
		
		// Pixel size in the current orientation, so width and height swap when the device rotates.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();  
		int w_screen = dm.widthPixels;
		int h_screen = dm.heightPixels;
		sb.append(w_screen).append("*").append(h_screen).append("|"); 
		
		sb.append(Build.VERSION.RELEASE).append("|");
		
		sb.append(m_szUniqueID).append("|");
		
		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		if( info == null ){  
			sb.append("NULL");
		} else {
			if( info.getType() == ConnectivityManager.TYPE_WIFI) {  
				sb.append("wifi");
			}
			if( info.getType() == ConnectivityManager.TYPE_MOBILE) {  
				sb.append(info.getSubtypeName());
			}
		}
		
		System.out.println(sb.toString());
		
		return sb.toString();
	}
	
	/**
	 * Opens the billing library's more-games screen. The fixed return string carries no result.
	 */
	public static String MoreGame(String tmp) {
		GameInterface.viewMoreGames(Goki.getContext());
		return "mei";
	}
	
	/**
	 * Reports the library's music setting to native code as "1" or "0".
	 */
	public static String isMusicEnabled(String tmp) {
		return GameInterface.isMusicEnabled()?"1":"0";
	}
	
	/**
	 * Sends each battery level to native code as a decimal string; for example, level 57 sends
	 * "57". A missing level extra counts as 0.
	 */
	private BroadcastReceiver BatteryQuantityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				int batLevel = intent.getIntExtra("level", 0);
				System.out.println(String.format("\u951f\u65a4\u62f7\u951f\u65a4\u62f7: %d%%", batLevel));
				BattQueryCallback(String.format("%d",batLevel));
			}
		}
	};
	
	/**
	 * Implemented in the loaded native library. These are the only calls from Java back into the
	 * game.
	 */
	private native void BattQueryCallback(String percent);
	private native void PayCallback(String result);
}
