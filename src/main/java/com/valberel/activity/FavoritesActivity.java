/*
 * Lists saved bookmarks read through FavoritiesUtil as inflated rows and lets the user open, edit,
 * delete or clear them. A tap starts OneMenuActivity with the entry's href as the "url" extra; a
 * long press opens a small popup menu of edit, delete and clear. Edit opens a full-screen popup
 * form prefilled from the entry; saving checks both fields and writes through updateFavorities.
 * Every change ends in loadFavorities, which rebuilds the whole list from storage so the rows
 * always match what was saved.
 */
package com.valberel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valberel.R;
import com.valberel.util.FavoritiesUtil;
import com.valberel.wrapper.FavoritiesWrapper;

import java.util.List;

public class FavoritesActivity extends BaseActivity {
	/**
	 * Anchor view for showAtLocation in both popups.
	 */
	private LinearLayout root;
	private LinearLayout listLayout;
	private LayoutInflater inflate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		root=(LinearLayout)findViewById(R.id.favorities_root);
		
		listLayout=(LinearLayout)findViewById(R.id.favorities_listLayout);
		loadFavorities();
	}
	
	private void loadFavorities() {
		// Old rows are removed first so repeated reloads don't duplicate entries.
		listLayout.removeAllViews();
		
		List<FavoritiesWrapper> list=FavoritiesUtil.getFavorities(this);
		// A null or empty list shows a centred placeholder and returns before any inflation.
		if(list==null||list.size()==0){
			TextView tv=new TextView(FavoritesActivity.this);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity=Gravity.CENTER;
			tv.setLayoutParams(lp);
			tv.setText("No entry yet!");
			listLayout.addView(tv);
			return;
		}
		
		// The inflater is fetched once and reused by later reloads.
		if(inflate==null){
			inflate=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		for(int i=0;list!=null&&i<list.size();i++){
			// Final so each row's listeners act on their own entry.
			final FavoritiesWrapper wrapper=list.get(i);
			LinearLayout itemlayout=(LinearLayout)inflate.inflate(R.layout.favorites_item, null);
			
			TextView nameTv=(TextView)itemlayout.findViewById(R.id.favorites_item_name);
			nameTv.setText(wrapper.getName());
			
			itemlayout.setClickable(true);
			itemlayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(FavoritesActivity.this, OneMenuActivity.class);
	    			// An empty "defaultOpen" extra is always sent alongside the url.
	    			intent.putExtra("defaultOpen", "");
	    			intent.putExtra("url",wrapper.getHref());
	    			startActivity(intent);
	    			overridePendingTransition(R.anim.maintoother_enter, R.anim.maintoother_exit);
				}
			});
			
			itemlayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					openEditDialog(wrapper);
					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				}
			});
			
			listLayout.addView(itemlayout);
		}
		
	}
	
	private void openEditDialog(final FavoritiesWrapper wrapper){
		LinearLayout layout=(LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.favorites_editbtns, null);
    	
    	LinearLayout editBtn=(LinearLayout)layout.findViewById(R.id.favorities_editbtns_edit);
    	LinearLayout deleteBtn=(LinearLayout)layout.findViewById(R.id.favorities_editbtns_delete);
    	LinearLayout clearBtn=(LinearLayout)layout.findViewById(R.id.favorities_editbtns_clear);
        
        final PopupWindow popupWindow = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // With a background drawable set, touches outside the focusable window dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    	popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
        
    	editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu closes before the form opens, so only one popup shows at a time.
				popupWindow.dismiss();
				editFavorities(wrapper);
			}
		});
    	deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FavoritiesUtil.deleteFavorities(FavoritesActivity.this, wrapper);
				// The list is rebuilt from storage before the menu closes; after a clear the
				// placeholder appears if nothing remains.
				loadFavorities();
				popupWindow.dismiss();
			}
		});
    	clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FavoritiesUtil.clearFavorities(FavoritesActivity.this);
				loadFavorities();
				popupWindow.dismiss();
			}
		});
	}
	
	private void editFavorities(final FavoritiesWrapper wrapper) {
		LinearLayout addLayout=(LinearLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.editfavorities, null);
		// An alpha of 200 out of 255 leaves the form's background partly transparent over the
		// list.
		addLayout.getBackground().setAlpha(200);
		
		final PopupWindow popupWindow = new PopupWindow(addLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
		
		final EditText nameEt=(EditText)addLayout.findViewById(R.id.editfavorities_name);
		final EditText hrefEt=(EditText)addLayout.findViewById(R.id.editfavorities_href);
		
		nameEt.setText(wrapper.getName());
		hrefEt.setText(wrapper.getHref());
		
		Button saveBtn=(Button)addLayout.findViewById(R.id.editfavorities_saveBtn);
		Button cancelBtn=(Button)addLayout.findViewById(R.id.editfavorities_cancelBtn);

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed, so a whitespace-only name or address is rejected with a toast
				// and the form stays open; the name is checked first.
				String nameValue=nameEt.getText().toString().trim();
				if("".equals(nameValue)){
					showToast("请填写名称");
					return;
				}
				String hrefValue=hrefEt.getText().toString().trim();
				if("".equals(hrefValue)){
					showToast("请填写网址");
					return;
				}
				
				// The new values go into the same wrapper object the row captured, which is then
				// handed to updateFavorities.
				wrapper.setName(nameValue);
				wrapper.setHref(hrefValue);
				boolean isSuccess=FavoritiesUtil.updateFavorities(FavoritesActivity.this, wrapper);
				// Only a successful update closes the form and rebuilds the list; on failure the
				// form stays open for another try.
				if(isSuccess){
					showToast("修改成功");
					popupWindow.dismiss();
					loadFavorities();
				}else{
					showToast("修改失败");
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes with the return animation instead of the default transition.
			finish();
			overridePendingTransition(R.anim.othertomain_enter, R.anim.othertomain_exit);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
