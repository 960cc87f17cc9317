/*
 * Shows a list of accounts passed in through the starting intent and lets the user copy an account
 * number to the clipboard. onCreate reads the serialized list, sets up the ListView with the inner
 * adapter, then hands the list to updateAccounts, which swaps it into mAccountList. The adapter
 * reads mAccountList on every count, item and bind call, so the list must be replaced before
 * notifyDataSetChanged is called. A long press on a row opens ShowCopyAlert with that row's view,
 * and the clipboard is written only when the user confirms the dialog.
 */
package pl.meldabex.wu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wu.model.AccountN;

public class SubAccountList extends BaseActivity {

	private ListViewAdapter mListViewAdapter = null;
	private List<AccountN> mAccountList;
	private ListView mAccountListView;
	private Typeface mRobotoFont;
	
	/**
	 * Takes the pressed row view rather than an account, and reads the number from that row's
	 * accountNumber TextView only when Yes is pressed, so it copies whatever account is bound to
	 * the row at that moment; if the view has no such child, an empty string is copied.
	 */
	public void ShowCopyAlert(final View v)
	{
		new AlertDialog.Builder(this)
        .setMessage(R.string.ACCOUNT_COPY)
        .setPositiveButton(R.string.BUTTON_YES, new DialogInterface.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String text = "";
				
				TextView tAccountNumberView = (TextView) v.findViewById(R.id.accountNumber);

				if(tAccountNumberView != null)
				{
					text = (String)tAccountNumberView.getText();
				}
				
				// The clipboard API changed at Honeycomb: older releases only offer the text-only
				// android.text.ClipboardManager, while newer ones take a ClipData with a label.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
		            clipboard.setText(text);
		        } else {
		        	android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
		    		android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
		    		clipboard.setPrimaryClip(clip);
		       }
			}
		})
        .setNegativeButton(R.string.BUTTON_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	//do nothing
            }
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_account_list);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		@SuppressWarnings("unchecked")
		ArrayList<AccountN> subList = (ArrayList<AccountN>)getIntent().getSerializableExtra("ACCOUNTS_LIST"); 
		
		// Starts empty so the adapter can report a count of zero before updateAccounts runs.
		mAccountList = new ArrayList<AccountN>();		
		mRobotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		mAccountListView = (ListView)findViewById(R.id.subAccountListView);
		mListViewAdapter = new ListViewAdapter();
		mAccountListView.setAdapter(mListViewAdapter);	
		mAccountListView.setOnLongClickListener( new View.OnLongClickListener() {

	        @Override
	        public boolean onLongClick(View v) {
	        	ShowCopyAlert(v);
	        	return false;
	        }
	    } );
		
		updateAccounts(subList);
		
	}
	
	/**
	 * A null or empty list keeps the current mAccountList, which is empty on the first call, and
	 * only refreshes; in both cases the view is scrolled back to the first row.
	 */
	private void updateAccounts(List<AccountN> accounts)
	{
		if(accounts != null && accounts.size() > 0)
		{
			mAccountList = accounts;
			mListViewAdapter.notifyDataSetChanged();
		}
		else
		{
			mListViewAdapter.notifyDataSetChanged();
		}
		
		mAccountListView.setSelection(0);
	}
	
	/* 
	 +---------------------------------------------------------------------------------+
	 |	 									ADAPTER									   |
	 +---------------------------------------------------------------------------------+
	 */
		
	private class ListViewAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		
		public ListViewAdapter(){
			
			mInflater = (LayoutInflater) SubAccountList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mAccountList.size();
		}

		@Override
		public AccountN getItem(int position) {
			return mAccountList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			final AccountN account_temp = getItem(position);
			
			// Listeners and the ViewHolder are attached only when a row is first inflated;
			// recycled rows keep them, and only the texts and background below are rebound for the
			// new position.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.account_list_item, parent, false);
	
				viewHolder = new ViewHolder();
				
				viewHolder.AccountNumber = (TextView)convertView.findViewById(R.id.accountNumber);
				viewHolder.AccountName = (TextView)convertView.findViewById(R.id.accountName);
				
				convertView.setTag(viewHolder);
				
				convertView.setLongClickable(true);
				convertView.setOnLongClickListener( new View.OnLongClickListener() {
					
			        @Override
			        public boolean onLongClick(View v) {
			        	ShowCopyAlert(v);
			        	// Returning false leaves the long press unconsumed, so the platform may
			        	// still handle it after the dialog is shown.
			        	return false;
			        }
			    } );
				
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
								
					}
				});
			}
			else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			viewHolder.AccountName.setText(account_temp.AccountName);
			viewHolder.AccountNumber.setText(account_temp.AccountNumber);
			
			// Alternates backgrounds by position: rows 0, 2 and 4 get the even selector and rows
			// 1, 3 and 5 the odd one; it is set on every bind because a recycled row may have
			// shown a row of the other parity.
			if(position%2 == 0)
			{
				convertView.setBackgroundResource(R.drawable.list_even_selector);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.list_odd_selector);
			}
			
			return convertView;
		}
		
		/**
		 * Caches the two TextViews found at inflation so binding a recycled row needs no
		 * findViewById calls.
		 */
		private class ViewHolder{
			TextView AccountNumber; 
			TextView AccountName;
		}

	}
	
}
