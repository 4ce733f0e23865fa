/*
 * Lets the user pick one installed app, whose package name is stored under BLUETOOTH_APP, and set
 * a stored volume plus icon and force-stop flags, all kept in the default SharedPreferences
 * through the shared editor ed. onCreate loads the saved values into fields and checkboxes, shows
 * a spinner, starts NaviService and runs AppTask. AppTask builds the app list in temp off the UI
 * thread, then swaps it into mListData, sorts it, refreshes the adapter and closes the spinner.
 * Picking a row or tapping the icon image changes the stored package. Each change then updates the
 * icon, the hint text and the check marks that CustomAdapter draws.
 */
package soo.project.navimode;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BT_Activity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener {
	
	//설정값 저장용 문자열
	private static final String BLUETOOTH_SET = "bluetooth_set";
	/**
	 * Holds the chosen package name. Writing null through putString removes the key, so the next
	 * LoadSetting falls back to its locale default.
	 */
	private static final String BLUETOOTH_APP = "bluetooth_app";
	private static final String RBLUETOOTH_APP = "rbluetooth_app";
	private static final String BLUETOOTH_VOLUME = "bluetooth_volume";
	private static final String BLUETOOTH_VOLUME_SET = "bluetooth_volume_set";
	private static final String ICON_SET = "icon_set";
	private static final String FORCE_STOP_SET = "force_stop_set";
	
	private ProgressDialog progressDialog;
    private CustomAdapter cAdapter;
    private ListView list;
    /**
     * List the adapter shows. onPostExecute assigns temp to it, so after the first load both
     * fields refer to the same list object.
     */
    private ArrayList<AppInfo> mListData = new ArrayList<AppInfo>();
    /**
     * Filled by rebuild on the background thread and only handed to the adapter in onPostExecute.
     */
    ArrayList<AppInfo> temp = new ArrayList<AppInfo>();
    private ImageView Image_Ear_App;
    
    private CheckBox Check_Ear_Volume;
    private CheckBox Check_Icon;
    private CheckBox Check_Stop;
    private SeekBar Seek_EarVolume;
    
    private TextView Text_Ear_Volume;
    private TextView Text_Message;
    
    /**
     * Installed apps, fetched once per activity instance by rebuild and reused on later calls.
     */
    private List<ApplicationInfo> mAppList = null;
    PackageManager packagemanager;

    private SharedPreferences sp;
    SharedPreferences.Editor ed;
    
    private boolean mBluetoothPlug; //블루투스 연결시 음악 재생/멈춤
    private boolean mBluetoothVolume_check; //블루투스 연결시 볼륨조절
    private int mBluetoothVolume;	//저장된 블루투스 연결시 볼륨
    private boolean mIcon_check;
    private String mBluetoothApp; //저장된 블루투스 실행 어플 이름(패키지명)
    private boolean mStop_check; //강제 종료 설정 값
	
    
	private AudioManager am = null;
	private int MaxVolume;
	/**
	 * Latest seekbar progress, written to preferences only when a touch ends.
	 */
	private int SettingVolume;
	
	//블루투스 볼륨조절 설정 변경에 대한 리스너
	private SeekBar.OnSeekBarChangeListener volumeSeekBarListener = new SeekBar.OnSeekBarChangeListener(){		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
        	// Saving only on release avoids a commit for every step of a drag. For example,
        	// dragging from 3 to 7 stores just 7.
        	ed.putInt(BLUETOOTH_VOLUME, SettingVolume);
        	ed.commit();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Text_Ear_Volume.setText(Integer.toString(progress));
			SettingVolume=progress;
		}
	};		
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// progressDialog is created in onCreate. Dismissing it here keeps its window from
		// outliving the activity if loading has not finished.
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
        Check_Ear_Volume = findViewById(R.id.check_bluetooth_volume);
        Check_Icon = findViewById(R.id.check_icon_set);
        Check_Stop = findViewById(R.id.check_stop);
        
        // Must come after the three checkboxes are found, because it sets their state. It also
        // creates sp and ed, which every listener below uses.
        LoadSetting();
		
        list = findViewById(R.id.list);
		Image_Ear_App = findViewById(R.id.image_blue_app);
		Image_Ear_App.setOnClickListener(this);
		
        Seek_EarVolume = findViewById(R.id.BSeekBar);
        Text_Ear_Volume = findViewById(R.id.text_blue_volume);
    	Text_Ear_Volume.setText(Integer.toString(mBluetoothVolume));
    	Text_Message = findViewById(R.id.text_message);
        
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);	
		MaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The seekbar range becomes 0 to the music stream's maximum. setProgress then clamps a
		// stored volume that lies outside that range.
		Seek_EarVolume.setMax(MaxVolume);
		Seek_EarVolume.incrementProgressBy(1);
		Seek_EarVolume.setProgress(mBluetoothVolume);
		
		packagemanager = getPackageManager();
		
		// Runs after LoadSetting because it needs mBluetoothApp, and it may null that field.
		// setMessage follows so the hint reflects the final value.
		LoadSetting_Image();
		setMessage();

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Data Loading...");
        // Stays visible until AppTask.onPostExecute cancels it.
        progressDialog.show();
        
        cAdapter = new CustomAdapter(this, R.layout.app_list_raw);
        // Attached after setProgress, so the initial value is not treated as a change. The text
        // was already set from mBluetoothVolume.
        Seek_EarVolume.setOnSeekBarChangeListener(volumeSeekBarListener);
        list.setAdapter(cAdapter);
        list.setOnItemClickListener(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        final ComponentName cn = new ComponentName(getPackageName(), NaviService.class.getName());
        startService(new Intent().setComponent(cn));
		
		Check_Ear_Volume.setOnClickListener(new View.OnClickListener() {					//블루투스 볼륨 설정값 저장용 리스너
			@Override
			public void onClick(View v) {	
		        if(Check_Ear_Volume.isChecked()){
		        	ed.putBoolean(BLUETOOTH_VOLUME_SET, true);
		        }
		        else{
		        	ed.putBoolean(BLUETOOTH_VOLUME_SET, false);
		        }	        	
				ed.commit();
			}
		});
		
		Check_Icon.setOnClickListener(new View.OnClickListener() {					//아이콘 설정값 저장용 리스너
			@Override
			public void onClick(View v) {	
		        if(Check_Icon.isChecked()){
		        	ed.putBoolean(ICON_SET, true);
		        }
		        else{
		        	ed.putBoolean(ICON_SET, false);
		        }	        	
				ed.commit();
			}
		});
		
		Check_Stop.setOnClickListener(new View.OnClickListener() {					//강제 종료 설정값 저장용 리스너		
			@Override
			public void onClick(View v) {	
		        if(Check_Stop.isChecked()){
		        	// The flag is stored as true even if the dialog is declined. LoadSetting turns
		        	// it back off on the next launch when the permission is still missing.
		        	if (!checkAccessibilityPermissions()) setAccessbilityPermissions();		        	
		        	ed.putBoolean(FORCE_STOP_SET, true);
		        }		        		        	
		        else{
		        	ed.putBoolean(FORCE_STOP_SET, false);
		        }
				ed.commit();
				
			}
		});
		
		
		AppTask task = new AppTask();
		task.execute();
		

        // Replaces the state LoadSetting gave the box with the live permission state, without
        // writing it to preferences.
        if (checkAccessibilityPermissions()) Check_Stop.setChecked(true); //접근성이 허용 되어 있는 경우
        else Check_Stop.setChecked(false);
	}
	
	
    //접근성 확인
	public boolean checkAccessibilityPermissions() {
		AccessibilityManager accessibilityManager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
	    // Only enabled services with spoken feedback are listed. The result is true as soon as one
	    // of them belongs to this app's package, and false for an empty list.
	    List<AccessibilityServiceInfo> list = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
	    for ( int i = 0; i < list.size(); i++ ) {
	       AccessibilityServiceInfo info = list.get(i);
	       if ( info.getResolveInfo().serviceInfo.packageName.equals(getApplication().getPackageName()) )
	          return true; //접근성이 허용되어 있는 경우
	    }
		return false; //접근성이 허용되어 있지 않은 경우
	}
	
	
	//접근성 권한 설정 폼
	private void setAccessbilityPermissions() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.access_1);
		dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// OK opens Dummy_Activity. Cancel just closes the dialog.
						startActivity(new Intent(BT_Activity.this, Dummy_Activity.class));
					}
				}).create().show();
	}    
	
	
	//블루투스 연결시 실행할 어플 아이콘 표시
	private void LoadSetting_Image(){
		// A null package means no app is chosen, so the image is left as it is.
		if (mBluetoothApp!=null){
			 try{
	        	Image_Ear_App.setImageDrawable(getPackageManager().getApplicationIcon(mBluetoothApp));
	        } catch(PackageManager.NameNotFoundException e){
	        	e.printStackTrace();
	        	Locale systemLocale = getResources().getConfiguration().locale;
	            if(systemLocale.getLanguage().equalsIgnoreCase("ko")){ //언어설정이 한국이면 기본값 TMAP
	            	// If the key is stored, getString returns the same package that just failed,
	            	// so the retry fails and the field becomes null. Only when the key is absent
	            	// is a second default package tried.
	            	mBluetoothApp = sp.getString(BLUETOOTH_APP, "com.skt.tmap.ku");
	            	 try{
		        	        Image_Ear_App.setImageDrawable(getPackageManager().getApplicationIcon(mBluetoothApp));
	            	 } 
	        	     catch(PackageManager.NameNotFoundException f){
	        	    	 mBluetoothApp = null;
	        	     }
	            }
	            else
	            	mBluetoothApp=null;
	        }			
		}
		
	}
	
	
	private void LoadSetting(){
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        ed = sp.edit();
        mBluetoothPlug = sp.getBoolean(BLUETOOTH_SET, true);
        mBluetoothVolume_check = sp.getBoolean(BLUETOOTH_VOLUME_SET, false);
        mIcon_check = sp.getBoolean(ICON_SET, true);
        mStop_check = sp.getBoolean(FORCE_STOP_SET, false);
        
        if(mStop_check)
        	mStop_check = checkAccessibilityPermissions(); //이전에는 설정 해놨지만 지금은 없는 경우
        
        Locale systemLocale = getResources().getConfiguration().locale;
        // The default depends on the system language being "ko" and applies only when no package
        // is stored.
        if(systemLocale.getLanguage().equalsIgnoreCase("ko")) //언어설정이 한국이면 기본값 TMAP
			mBluetoothApp = sp.getString(BLUETOOTH_APP, "com.skt.skaf.l001mtm091");
        else
        	mBluetoothApp = sp.getString(BLUETOOTH_APP, "com.waze");
			
        // With no saved volume, the default is 1.
        mBluetoothVolume = sp.getInt(BLUETOOTH_VOLUME, 1);
        
        Check_Ear_Volume.setChecked(mBluetoothVolume_check);
        Check_Icon.setChecked(mIcon_check);
        Check_Stop.setChecked(mStop_check);
	}
	
	public void setMessage(){
		// The hint is shown only while no app is chosen.
		if (mBluetoothApp==null) Text_Message.setText("☆"+getString(R.string.message)+"☆");
		else Text_Message.setText("");
	}

	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		if(mBluetoothApp!=null){
			// Tapping the already chosen app clears the choice. This lets a row's check mark be
			// removed from the list itself.
			if(mListData.get(position).mAppPackge.equals(mBluetoothApp)){	//새롭게 저장하려는 어플이 기존 어플과 같으면(ListView에서 체크를 없애기 위함)
				mBluetoothApp = null;
				ed.putString(BLUETOOTH_APP, null);
				ed.commit();
				Image_Ear_App.setImageResource(R.drawable.empty);
    		}
    		else{
    			mBluetoothApp = mListData.get(position).mAppPackge;
				ed.putString(BLUETOOTH_APP, mBluetoothApp);
				ed.commit();
				try {
						// A failed icon lookup is only logged. The selection is still saved.
						Image_Ear_App.setImageDrawable(getPackageManager().getApplicationIcon(mListData.get(position).mAppPackge));
	    		} 
				catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
				}
    		}
    	}
    	else{
    		mBluetoothApp = mListData.get(position).mAppPackge;
			ed.putString(BLUETOOTH_APP, mBluetoothApp);
			ed.commit();
    		try {
				Image_Ear_App.setImageDrawable(getPackageManager().getApplicationIcon(mListData.get(position).mAppPackge));
    		} 
    		catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
    		}
    	}
		setMessage();
		// Redraws the rows so the check mark moves to the new choice.
		cAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onClick(View v) {	//실행 어플 이미지 지울때
		// Only clicks on the app icon image are handled, and only when an app is chosen.
		if(Image_Ear_App == v)
			if(mBluetoothApp!=null) {
				ed.putString(BLUETOOTH_APP, null);
				ed.commit();
		 		Image_Ear_App.setImageResource(R.drawable.empty);
		 		mBluetoothApp = null;
		 		cAdapter.notifyDataSetChanged();
		 		setMessage();
			}
	}	
	

	private class AppTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
	    }
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread and only fills temp, plus mAppList on the first call.
			cAdapter.rebuild();
			return null;
		    }
		
		@Override
		protected void onPostExecute(Void result) {
				// onPostExecute already runs on the UI thread, so runOnUiThread executes this
				// block at once.
				runOnUiThread(new Runnable() {
				    public void run() {
				    	mListData = temp;
			            // Sorted with AppInfo.ALPHA_COMPARATOR before the list is redrawn.
			            Collections.sort(mListData, AppInfo.ALPHA_COMPARATOR);
				    	cAdapter.notifyDataSetChanged();
				    }
				});

				if(progressDialog.isShowing()){
					progressDialog.cancel();
				}
		    }
	}	
	
	
	public class CustomAdapter extends BaseAdapter{
		Context context;
		LayoutInflater mInflater;
		int layout;
		private ViewHolder viewHolder = null;
		
		public CustomAdapter(Context context, int layout) {
			this.context = context;
			this.layout = layout;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
	    public int getCount() {
			// Zero until the first load completes, so the list starts empty.
			return mListData.size();
	    }
		
		@Override
	    public Object getItem(int position) {
			// Returns the position itself, not the AppInfo at that position.
			return position;
	    }
		
		@Override
	    public long getItemId(int position) {
			return position;
	    }

	    /**
	     * Matches by package name. A null name never matches, so no row is checked while nothing
	     * is chosen.
	     */
	    public boolean isChecked(String name){
	        if(name != null  &&  name.equals(mBluetoothApp))
	            return true;
	        else
	            return false;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	// A fresh row is inflated on every call. The holder is stored as the tag but never
	    	// read back.
	    	View v = mInflater.inflate(R.layout.app_list_raw, null);
	    	ImageView image = v.findViewById(R.id.app_list_raw_image);
	    	TextView text = v.findViewById(R.id.app_list_raw_textName);
	    	viewHolder = new ViewHolder();
	    	
	    	viewHolder.cBox = v.findViewById(R.id.app_list_raw_check);
	    	v.setTag(viewHolder);
	    	
	    	// The checkbox is made unclickable and unfocusable so taps reach the list's
	    	// onItemClick instead of toggling the box.
	    	viewHolder.cBox.setClickable(false);
	    	viewHolder.cBox.setFocusable(false);
	    	
	    	// Skips filling the row when no data is loaded.
	    	if(mListData.size()!=0){
		    	AppInfo data = mListData.get(position);
		    	
		    	if(data.mIcon!= null){
		    		image.setImageDrawable(data.mIcon);
		    	}
		    	
		    	text.setText(data.mAppName);
		    	viewHolder.cBox.setChecked(isChecked(data.mAppPackge));
	    	}
	        return v;
	    }
	    
	    public void rebuild(){
	    	if (mAppList == null) {
	    		mAppList = packagemanager.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
	    	}
	    	// init runs before each pass, and only apps the filter accepts are added. The null
	    	// check lets every app through if no filter is set.
	    	AppInfo.AppFilter filter = AppInfo.THIRD_PARTY_FILTER;
	    	filter.init();
	    	temp.clear();
	    	// Both lists are cleared before refilling. After the first load they are the same
	    	// list, so a rebuild also empties what the adapter shows.
	    	mListData.clear();
	    	
	    	for (final ApplicationInfo app : mAppList) {
	    		if ((filter == null) || (filter.filterApp(app))) {
	    			final AppInfo addInfo = new AppInfo();
	    		    addInfo.mIcon = app.loadIcon(packagemanager);
	        		addInfo.mAppName = app.loadLabel(packagemanager).toString();
	  	    	    addInfo.mAppPackge = app.packageName;
	    		    temp.add(addInfo);
	    		}
	    	}
	    }
	    
	    /**
	     * Only redraws the rows from the current mListData.
	     */
	    public void refresh(){
	    	notifyDataSetChanged();
	    }
	}

	/**
	 * Holds each row's checkbox.
	 */
	class ViewHolder{
		private CheckBox cBox = null;
	}
	
}
