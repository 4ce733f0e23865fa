/*
 * Lists the bonded Bluetooth devices with a checkbox each and records the user's choices through
 * DbAdapter. bt_arry, the adapter's check array and the names in getView are all built by
 * iterating the same pairDevices set, so position i means the same device in each. A box starts
 * checked when fetchWidget finds no rows for the device's cleaned address, the same test
 * NaviService applies before acting on a connection. Tapping a row calls createBook or deleteBook
 * with that address and flips the box.
 */
package soo.project.navimode;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Pairing_Activity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{
	private ListView list;
	private DbAdapter db;
	private Cursor c;
    private CustomAdapter2 cAdapter;
    private ArrayList<String> bt_arry;
	BluetoothAdapter mBlueToothAdapter;
	Set<BluetoothDevice> pairDevices;
	public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);    
        setContentView(R.layout.pari); 
        db = new DbAdapter(this);
		db.open();		
		bt_arry = new ArrayList<String>();
		mBlueToothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter the set is empty, so the list has no rows.
		pairDevices = mBlueToothAdapter != null ? mBlueToothAdapter.getBondedDevices() : new HashSet<BluetoothDevice>();
        for(BluetoothDevice bt : pairDevices)
        {
        	// Cleaned the same way as in NaviService so the database keys match.
        	bt_arry.add(StringReplace(bt.getAddress()));
        }		
        list = findViewById(R.id.list2);
        cAdapter = new CustomAdapter2(this, R.layout.app_list_raw);
        list.setOnItemClickListener(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(cAdapter);
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {	
	    Log.d("coolpisoo","position = "+position+ " check: "+cAdapter.getChecked(position));
		db.open();
		// The flag still holds the state from before this tap: a checked row goes to createBook,
		// an unchecked one to deleteBook, and only after that is the flag flipped.
		if(cAdapter.getChecked(position) == true)
        {	
    	    Log.d("coolpisoo","device "+bt_arry.get(position)+" count "+c.getCount());

            db.createBook(bt_arry.get(position));
    
      	    Log.d("coolpisoo","create device "+bt_arry.get(position));
      	   
        } 
        else
        {
        	db.deleteBook(bt_arry.get(position));
      	    
	    	
        }
        c.close();
        db.close();
        
		// Flip the flag, then redraw so the checkbox shows the new state.
		cAdapter.setChecked(position);
		cAdapter.notifyDataSetChanged();
	}
 	public static String StringReplace(String str) 
	{
		String match = "[^\uAC00-\uD7A3xfe0-9a-zA-Z\\s]";
		str = str.replaceAll(match, "");  
		return str;
	}
	public void onDestroy() { 
		super.onDestroy(); 
	    if(c != null)
	    {
	    	c.close();
	    }
	    if(db != null)
	    {
	    	db.close();
	    }				
	}
	
	public class CustomAdapter2  extends BaseAdapter  {
		Context context;
		int layout;
		LayoutInflater mInflater;
		/**
		 * One flag per bonded device, in set-iteration order. It stays null without an adapter;
		 * getCount is then 0, so getView never indexes it.
		 */
		private boolean[] isCheckedConfirm;
		private ViewHolder viewHolder = null ;

		public CustomAdapter2(Context context, int alayout)  {
			this.context=context;
			layout = alayout;
			mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
			if(mBlueToothAdapter != null)
			{
				isCheckedConfirm = new boolean[pairDevices.size()];
		        int i = 0;
		        for(BluetoothDevice bt : pairDevices)
		        {
		        	Log.d("coolpisoo","device" +bt.getAddress());
		 	        // Reuses the activity's c field; each cursor is closed right after its count
		 	        // is read.
		 	        c = db.fetchWidget(StringReplace(bt.getAddress()));  
		        	if(c.getCount() == 0)
		        	{
		        		Log.d("coolpisoo","isCheckedConfirm "+bt.getAddress());
		        		isCheckedConfirm[i]=true;
		        	}
		        	c.close();
		        	i++;
		        }
				
			}
		        
		}

		public int getCount() {
			return pairDevices.size();
		}

		/**
		 * Items are identified by position only; getView finds the device itself.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

	    public boolean getChecked(int index){
			return isCheckedConfirm[index];		
	    }
		
		public void setChecked(int index){
			isCheckedConfirm[index] = !isCheckedConfirm[index];
		}		
		
		/**
		 * Inflates a fresh row on every call and ignores convertView. The name is found by walking
		 * pairDevices up to position, setting the text at each step and stopping at the match; for
		 * example, position 2 sets three names and keeps the third.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{   
			View v = mInflater.inflate(R.layout.app_list_raw, null);
			TextView t = v.findViewById(R.id.app_list_raw_textName);
			viewHolder = new ViewHolder();
			viewHolder.cBox  = v.findViewById(R.id.app_list_raw_check);  
			v.setTag(viewHolder);	
			// The checkbox takes neither clicks nor focus, so taps reach the ListView's
			// onItemClick, which owns the toggle.
			viewHolder.cBox.setClickable(false);
			viewHolder.cBox.setFocusable(false);
			viewHolder.cBox.setChecked(isCheckedConfirm[position]);
			int i = 0;
	        for(BluetoothDevice bt : pairDevices)
	        {
	        	t.setText(bt.getName());
	        	if(i == position)
	        	{
	        		break;
	        	}
	        	else
	        	{
	        		i=i+1;
	        	}
	        }
			return v;
		}
	}
	
	class ViewHolder{    
		private CheckBox cBox =null;   

	
	}
}
