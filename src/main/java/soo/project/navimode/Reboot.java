/*
 * Starts NaviService by its explicit component once the device finishes booting, so its Bluetooth
 * receivers are registered without the app being opened.
 */
package soo.project.navimode;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class Reboot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		PreferenceManager.getDefaultSharedPreferences(context);
		

		// 부팅완료메시지가 수신되었을때
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
		{		
			ComponentName cn = new ComponentName(context.getPackageName(), NaviService.class.getName());
			context.startService(new Intent().setComponent(cn)); 
			
		}
	}
}
