/*
 * Runs in the background and reacts to connection changes on the Bluetooth headset and A2DP
 * profiles. When a device connects whose cleaned address gets no rows from DbAdapter.fetchWidget,
 * it reloads preferences, launches the package stored under bluetooth_app, adjusts the music
 * volume and passes the device to BeyondButton. When such a device disconnects, it starts the
 * StopService activity unless the other profile is still connected. The two receivers coordinate
 * through the static flags a2dp_connection and headset_connection. Create registers three
 * receivers and onDestroy unregisters them; one of them reopens NaviMode when this package is
 * replaced.
 */
package soo.project.navimode;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class NaviService extends Service{
	/**
	 * Preference keys: bluetooth_app holds the package to launch, bluetooth_volume_set says
	 * whether a fixed volume is applied, and bluetooth_volume holds that volume.
	 */
	private static final String BLUETOOTH_SET = "bluetooth_set";
	private static final String BLUETOOTH_APP = "bluetooth_app";
	private static final String BLUETOOTH_VOLUME_SET = "bluetooth_volume_set";
	private static final String BLUETOOTH_VOLUME = "bluetooth_volume";

	private SharedPreferences sp;
	SharedPreferences.Editor ed;
	private AudioManager am=null; 
	private int mHeadsetVolume;
	private int HeadsetAppCount = 0;
	private int HeadsetApp_Only = 0;
	private String mBluetoothApp;
	private int BlueAppCount = 0;
	private int BlueApp_Only = 0;
	/**
	 * Public and static so other classes can read or set them; each receiver checks the other
	 * profile's flag before starting StopService.
	 */
	public static boolean a2dp_connection = false;
	public static boolean headset_connection = false;
	/**
	 * One-shot flag: when it is set, the next A2DP connection skips launching the app and clears
	 * the flag.
	 */
	public static boolean is_button_click = false;
	private int mBluetoothVolume;
	private boolean mBluetoothVolume_check;
	private PackageReceiver pReceiver;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Create();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBlueToothPlugReceiver);
		unregisterReceiver(mBlueToothPlugReceiver_a2dp);
		unregisterReceiver(pReceiver);
	}


    /**
     * Shared by both receivers; each event opens the database, fetches a cursor, and closes both
     * before returning.
     */
    private DbAdapter db;
    private Cursor c;
    
	public void Create() 
	{
		am= (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        ed  = sp.edit();
		reLoad();
		db = new DbAdapter(this);
        // These action strings are the public CONNECTION_STATE_CHANGED broadcasts of the headset
        // and A2DP profiles.
        registerReceiver(mBlueToothPlugReceiver, new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"));
        registerReceiver(mBlueToothPlugReceiver_a2dp, new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED"));
		pReceiver = new PackageReceiver();
		IntentFilter pFilter = new IntentFilter("android.intent.action.PACKAGE_REPLACED");
		// Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
		pFilter.addDataScheme("package");
		registerReceiver(pReceiver, pFilter);
	}
    
	public class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            	// The scheme-specific part of a package: URI is the package name, so only updates
            	// of this app reopen NaviMode.
            	if(intent.getData().getSchemeSpecificPart().equalsIgnoreCase("soo.project.navimode"))
            	{
                    Intent i = new Intent(NaviService.this, NaviMode.class);  
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
            	}
    		}
        }
   }
    

	 private BroadcastReceiver mBlueToothPlugReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	
		    	
		        // EXTRA_STATE is one of the BluetoothProfile STATE_ values; intermediate states
		        // such as connecting match neither branch below.
		        int headSetState = intent.getExtras().getInt(BluetoothProfile.EXTRA_STATE);
		        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        int callStatus=telephony.getCallState();
		    
				// During an active or ringing call the whole event is dropped, so the flags, the
				// volume and the launched app stay unchanged.
				if (callStatus == TelephonyManager.CALL_STATE_OFFHOOK)  {
					return;
				}				
			   
				if (callStatus == TelephonyManager.CALL_STATE_RINGING)  {
					return;
				}		
		        
		        if(headSetState == BluetoothProfile.STATE_CONNECTED)
		        {
		            Log.d("coolpisoo2","headset");
		            db.open();
		            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		            // Addresses pass through StringReplace before lookup, the same way
		            // Pairing_Activity cleans them, so the keys match.
		            c = db.fetchWidget(StringReplace(device.getAddress()));
		        	// Only a device with no rows triggers the actions; a device with rows is just
		        	// logged.
		        	if(c.getCount()==0)
		        	{
		        		headset_connection=true;
		        		startService(new Intent(NaviService.this, BeyondButton.class));
		        		// Reloading right before use lets a changed app or volume preference take
		        		// effect on this connection.
		        		reLoad();
		            	if(mBluetoothApp != null) 
		            	{
		            		startApplication(mBluetoothApp);
		            	}
			        	
		        		if(mBluetoothVolume_check)
		        		{
		                	try {
								// Blocks this receiver's thread for one second before the stored
								// volume is applied.
								Thread.sleep(1000);
							} catch (InterruptedException e2) {
								e2.printStackTrace();
							} 
		        			am.setStreamVolume (AudioManager. STREAM_MUSIC,mBluetoothVolume, AudioManager. FLAG_SHOW_UI );
		        		}
		        		else
		        		{
		                    // Without a fixed volume, music volume is only raised to a floor of 3;
		                    // for example, 1 becomes 3 while 7 is left alone.
		                    if(am.getStreamVolume(
		                            AudioManager.STREAM_MUSIC) < 3){  

		                        am.setStreamVolume (AudioManager. STREAM_MUSIC, 3, AudioManager.FLAG_SHOW_UI ); 
		                    }
		        			
		        		}
		        		BeyondButton.setBTDevice(device);
		        	}
		        	else
		        	{
		        		Log.d("coolpisoo","getCount 2");
		        	}
		            // Runs after either branch, so every connected event leaves the database
		            // closed.
		            if(c != null)
		            {
		            	c.close();
		            }
		            if(db != null)
		            {
		            	db.close();
		            }	
		        	
		        }
		        else if (headSetState == BluetoothProfile.STATE_DISCONNECTED) 
		        {
		        	headset_connection=false;
		    		Log.d("coolpisoo2","headset STATE_DISCONNECTED");
		    		
		            db.open();
		            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		            c = db.fetchWidget(StringReplace(device.getAddress()));
		        	if(c.getCount()==0)
		        	{
		        		// BeyondButton is stopped whatever the A2DP state; the StopService
		        		// activity opens only if A2DP is also disconnected.
		        		stopService(new Intent(NaviService.this, BeyondButton.class));		
		        		Intent i = new Intent(NaviService.this, StopService.class); 
		        		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		if(!a2dp_connection)
		        		{
		        			startActivity(i);
		        		}
		        		
		        	}
		            if(c != null)
		            {
		            	c.close();
		            }
		            if(db != null)
		            {
		            	db.close();
		            }	
		        	
		        }    
		    }
		};	
		
		 private BroadcastReceiver mBlueToothPlugReceiver_a2dp = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        int headSetState = intent.getExtras().getInt(BluetoothProfile.EXTRA_STATE);
		        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        int callStatus=telephony.getCallState();
		    
				if (callStatus == TelephonyManager.CALL_STATE_OFFHOOK)  {
					return;
				}				
			   
				if (callStatus == TelephonyManager.CALL_STATE_RINGING)  {
					return;
				}		
		        if(headSetState == BluetoothProfile.STATE_CONNECTED)
		        {
		        	Log.d("coolpisoo2","a2dp");
		            db.open();
		            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		            c = db.fetchWidget(StringReplace(device.getAddress()));
		        	if(c.getCount()==0)
		        	{	
		        		a2dp_connection=true;
		        		reLoad();
		            	if(mBluetoothApp != null)
		            	{
		            		// A pending button click uses up the flag instead of launching, so the
		            		// following connection launches normally again.
		            		if(!is_button_click)
		            		{
		            			startApplication(mBluetoothApp);
		            		}
		            		else
		            		{
		            			is_button_click = false;
		            		}
		            	}	
		        		if(mBluetoothVolume_check)
		        		{
		                	try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}      	
		        			am.setStreamVolume (AudioManager. STREAM_MUSIC,mBluetoothVolume, AudioManager. FLAG_SHOW_UI );
		        		}
		        		else
		        		{
		                    if(am.getStreamVolume(
		                            AudioManager.STREAM_MUSIC) < 3){  

		                        am.setStreamVolume (AudioManager. STREAM_MUSIC, 3, AudioManager.FLAG_SHOW_UI ); 
		                    }
		        			
		        		}
		        		// Same device handoff as the headset path, but this path never starts
		        		// BeyondButton itself.
		        		BeyondButton.setBTDevice(device);
		        	}
		        	else
		        	{
		        		Log.d("coolpisoo","getCount 2");
		        	}
		            if(c != null)
		            {
		            	c.close();
		            }
		            if(db != null)
		            {
		            	db.close();
		            }		
		        }
		        else if (headSetState == BluetoothProfile.STATE_DISCONNECTED) 
		        {
		    		Log.d("coolpisoo2","a2dp STATE_DISCONNECTED");
		        	a2dp_connection=false;
		            db.open();
		            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		            c = db.fetchWidget(StringReplace(device.getAddress()));
		        	if(c.getCount()==0)
		        	{		
		        		Intent i = new Intent(NaviService.this, StopService.class); 
		        		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        		// Mirror of the headset path: StopService opens only when the headset
		        		// profile isn't connected either, and this path doesn't stop BeyondButton.
		        		if(!headset_connection)
		        		{
		        			startActivity(i);
		        		}
		        	}
		            if(c != null)
		            {
		            	c.close();
		            }
		            if(db != null)
		            {
		            	db.close();
		            }
		        }        
		    }
		};		
		/**
		 * Refreshes mBluetoothVolume (default 1), mBluetoothVolume_check (default false) and
		 * mBluetoothApp from preferences. For a Korean locale, the first default package is tried;
		 * if getApplicationIcon can't find the result, the preference is read again with a second
		 * default, and a value already stored is returned both times. Other locales use a third
		 * default. The chosen package is then written back, so later reads return it even when
		 * nothing was stored before.
		 */
		public void reLoad( )
		{
			
			// Reset here and set to 1 below when an app is chosen, so repeated calls don't
			// accumulate.
			BlueAppCount = 0;
			BlueApp_Only = 0;

		
			mBluetoothVolume = sp.getInt(BLUETOOTH_VOLUME, 1);
			mBluetoothVolume_check = sp.getBoolean(BLUETOOTH_VOLUME_SET, false);
			Locale systemLocale = getResources().getConfiguration().locale;
			 if(systemLocale.getLanguage().equalsIgnoreCase("ko"))
			 {
				mBluetoothApp = sp.getString(BLUETOOTH_APP, "com.skt.skaf.l001mtm091");
		             try {
		             getPackageManager().getApplicationIcon(mBluetoothApp);
		  	    } catch (PackageManager.NameNotFoundException e) {
		  	    	mBluetoothApp = sp.getString(BLUETOOTH_APP, "com.skt.tmap.ku");
		  	    	e.printStackTrace();
		  	    }
			 }
			 else
			 {
				 mBluetoothApp = sp.getString(BLUETOOTH_APP, "com.waze");
			 }
			if(mBluetoothApp != null)
			{
				ed.putString(BLUETOOTH_APP, mBluetoothApp);
		        ed.commit(); 
			}

			if(mBluetoothApp != null)
			{
				BlueAppCount = BlueAppCount + 1;
				BlueApp_Only = 1;
			}

		}
	
	/**
	 * Strips every character outside Hangul syllables, ASCII letters, digits and whitespace; for
	 * example, the address 00:1A:2B:3C:4D:5E becomes 001A2B3C4D5E. Pairing_Activity has the same
	 * routine, so both derive the same database key.
	 */
	public static String StringReplace(String str) 
	{
		String match = "[^\uAC00-\uD7A3xfe0-9a-zA-Z\\s]";
		str = str.replaceAll(match, "");  
		return str;
	}


	/**
	 * Scans the running processes, and for each one whose name equals the stored bluetooth_app
	 * package, sends SIGNAL_KILL to its pid and asks ActivityManager to kill its background
	 * processes. The preference is read again for every process, and the method returns false in
	 * every case.
	 */
	boolean allKillRunningApps() {
	    ActivityManager activity_manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> app_list = activity_manager.getRunningAppProcesses();
	    for(int i = 0; i < app_list.size(); i++) {

			String app_name = sp.getString(BLUETOOTH_APP, null);
			if(app_name !=null)
			{
		        if (app_name.equals(app_list.get(i).processName)) {
		            System.gc();
		            android.os.Process.sendSignal(app_list.get(i).pid, android.os.Process.SIGNAL_KILL); 
		            activity_manager.killBackgroundProcesses(app_list.get(i).processName);
		        }
			}
	    }
	    System.gc();
	    return false;
	}

	
	/**
	 * Launches through the package manager's launch intent for the package; only
	 * ActivityNotFoundException is caught.
	 */
	private void launch_app(String name) {

        PackageManager packagemanager = getPackageManager();
        try {
            //실행하고자 하는 앱의 패키지명(com.android.mms)를 정확하게 알아야함.
            Intent intent2 = packagemanager.getLaunchIntentForPackage(name);
            startActivity(intent2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }


	}
	

	private void launchComponent(String packageName, String name) {
		// IMPORTANT this is the KEY: FLAG_ACTIVITY_NEW_TASK
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(packageName, name));
        // NEW_TASK is required because a Service is not an activity context; setFlags replaces any
        // flags set before it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Searches every launcher activity for the first one whose package equals packageName,
	 * ignoring case, and launches that component. If none matches, or anything throws, nothing
	 * happens.
	 */
	public void startApplication(String packageName) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo info : resolveInfoList)
				if (info.activityInfo.packageName.equalsIgnoreCase(packageName)) {
					launchComponent(info.activityInfo.packageName, info.activityInfo.name);
					return;
				}
		} catch (Exception e) {

		}
	}
}
