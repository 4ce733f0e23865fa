/*
 * Hosts the app's three screens as tabs: the main Bluetooth screen, the paired-device selection,
 * and the help and purchase page, each an activity launched through an intent.
 */
package soo.project.navimode;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

public class NaviMode extends TabActivity{
	
	public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState); 
        setContentView(R.layout.navimode);        	
        
    	// Tab호스트 구성
    	TabHost mTabHost = getTabHost();
    	// Setup with the local activity manager is required before tabs whose content is an Intent
    	// can be added.
    	mTabHost.setup(getLocalActivityManager());
    	
    	// Tab1 구현
        TabHost.TabSpec tabSpecTest1 = mTabHost.newTabSpec("tab_test1") 
											.setIndicator(getResources().getString(R.string.app_name))
                                            .setContent(new Intent(this, BT_Activity.class));
        // Tabs appear in the order they are added, so BT_Activity, added first, is the tab
        // selected at start.
        mTabHost.addTab(tabSpecTest1); 
        
        // Tab2 구현
        TabHost.TabSpec tabSpecTest2 = mTabHost.newTabSpec("tab_test2")
        									    .setIndicator(getResources().getString(R.string.buetooth_select))
                                                .setContent(new Intent(this, Pairing_Activity.class));
        mTabHost.addTab(tabSpecTest2);
        
        TabHost.TabSpec tabSpecTest3 = mTabHost.newTabSpec("tab_test3")
        									    .setIndicator(getResources().getString(R.string.help))
                                                .setContent(new Intent(this, Help.class));
        mTabHost.addTab(tabSpecTest3);
	}
}
