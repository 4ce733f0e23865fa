/*
 * Offers the one-time in-app purchase that removes ads, and hides its button once the item is
 * owned. onCreate builds an IabHelper from the six key parts and starts setup. When setup finishes
 * it queries inventory, and mGotInventoryListener hides the button if the item is found. Tapping
 * the button launches the purchase flow with request code 1001. onActivityResult hands results
 * back to the helper, and mPurchaseFinishedListener records ownership under have_item in the
 * default shared preferences.
 */
package soo.project.navimode;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

public class Help extends Activity{
	private Button remove_button;
    /**
     * Product ID used by both the purchase flow and the inventory lookup, and compared with the
     * SKU of a finished purchase.
     */
    private static final String ITEM = "remove_ad";//remove ad
    private static final String HAVE_ITEM = "have_item";
    /**
     * The six parts are joined in order, strkey1 through strKey6, into the single key given to
     * IabHelper, so their order matters.
     */
    private String strkey1 = "YOUR_BASE64_PUBLIC_KEY_PART1";
    private String strkey2 = "YOUR_BASE64_PUBLIC_KEY_PART2"; 
    private String strkey3 = "YOUR_BASE64_PUBLIC_KEY_PART3"; 
    private String strkey4 = "YOUR_BASE64_PUBLIC_KEY_PART4";
    private String strkey5 = "YOUR_BASE64_PUBLIC_KEY_PART5";
    private String strKey6 = "YOUR_BASE64_PUBLIC_KEY_PART6";
    private SharedPreferences sp;
	private SharedPreferences.Editor ed;
    private IabHelper mHelper; 
	public void onCreate(Bundle savedInstanceState) { 
        // Must come before setContentView, because window features can't be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);    
        setContentView(R.layout.help); 
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        ed  = sp.edit(); 
        
        mHelper = new IabHelper(this, strkey1+strkey2+strkey3+strkey4+strkey5+strKey6 );
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
          public void onIabSetupFinished(IabResult result) 
          {
              if (mHelper == null) return;
              
        	  if (result.isSuccess()) {
              } else {

              }
              // Runs whether setup succeeded or failed, so the inventory query is attempted in
              // both cases.
              mHelper.queryInventoryAsync(mGotInventoryListener);
          }
        });   
        
        remove_button = findViewById(R.id.remove_ad_button);
        remove_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	String payload = "";
            	if (mHelper != null) 
            		mHelper.launchPurchaseFlow(Help.this, ITEM, 1001, mPurchaseFinishedListener, payload);
                
            }
        }); 
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  
    {
        if (mHelper == null) return;

        // The helper returns false for results it doesn't handle, such as other request codes, and
        // those fall through to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    } 
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (mHelper == null) return;
            
           // On failure the message is shown and nothing is stored; on success only a purchase of
           // ITEM sets have_item, and commit writes it at once.
           if (result.isFailure()) {
        	   Toast.makeText(Help.this,  result.getMessage(), Toast.LENGTH_LONG).show();
               return;
            }
            else if (purchase.getSku().equals(ITEM)){
                ed.putBoolean(HAVE_ITEM, true);
                ed.commit(); 
            }
        }
    };
    
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (mHelper == null) return;
            
            if (result.isFailure()) {

                return;
            }
           
           	Purchase item;
            boolean have;
           	
        	item = inventory.getPurchase(ITEM);
        	// An owned item counts only once verifyDeveloperPayload accepts it.
        	have = (item != null && verifyDeveloperPayload(item));
        	
        	if (have) {
        		// Only hides the button; have_item is written by the purchase listener, not by
        		// this path.
        		remove_button.setVisibility(View.GONE);
        	}
        }
    };
    
    
    boolean verifyDeveloperPayload(Purchase p) {
        
    	p.getDeveloperPayload();

        return true;
     }
}
