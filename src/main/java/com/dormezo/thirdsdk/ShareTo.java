/*
 * Shows a grid dialog of share targets and sends the chosen item to QQ or Qzone through
 * TencentShare. shareMessage first stores the title, message, target URL and image URL in static
 * fields. TencentShare reads those fields when a share runs, so a click shares whatever the latest
 * shareMessage call stored. createSimpleAdapter turns the parallel text and icon arrays into grid
 * rows.
 */
package com.dormezo.thirdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareTo {
	Activity mActivity = null;
	Tencent mTencent = null;
	/**
	 * Labels indexed by grid position; allOptionsMenuIcons must run parallel to it, since
	 * createSimpleAdapter reads both at the same index.
	 */
	private String[] allOptionsMenuTexts = { "QQ", "QQ空间", "人人", "新浪微博", "短信",
			"腾讯微博", "微信" };
	private int[] allOptionsMenuOrders = { 5, 2, 6, 1, 4, 3, 7, 8 };
	private int[] allOptionsMenuIds = { 2, 3, 4, 5, 6, 7, 8, 9 };
	private int[] allOptionsMenuIcons = {
    		R.drawable.logo_qq, 
    		R.drawable.logo_qzone,
    		R.drawable.logo_renren, 
    		R.drawable.logo_sinaweibo,
    		R.drawable.logo_shortmessage, 
    		R.drawable.logo_tencentweibo, 
    		R.drawable.logo_wechat };
    public ShareTo(Activity activity) {
		mActivity = activity;
		
	}

	// 分享
    
	public static String mTitle, mMessage, mTargetUrl, mImageUrl, mAppName = "乐阅读";
	public void shareMessage(String title, String message, String targetUrl, String imageUrl){
		mTitle = title;
		mMessage = message;
		mTargetUrl = targetUrl;
		mImageUrl = imageUrl;
		LayoutInflater layoutInflater = mActivity.getLayoutInflater();  
        View menuView = layoutInflater.inflate(R.layout.le_activity_menu, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);  
        AlertDialog dialog = builder.setView(menuView).show();  
        
        GridView gridView =  (GridView)menuView.findViewById(R.id.gridview);
		SimpleAdapter menuSimpleAdapter = createSimpleAdapter(allOptionsMenuTexts,allOptionsMenuIcons);
		gridView.setAdapter(menuSimpleAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only positions 0 and 1 share, and each builds a new TencentShare and calls QAuth
				// first, because QAuth creates the static Tencent instance the share methods use.
				switch (position) {
				case 0: {// QQ分享
					TencentShare TS_Q = new TencentShare(mActivity);
					TS_Q.QAuth();
					TS_Q.shareToQQ();
					break;
					}
				case 1: {// QQ空间
					TencentShare TS_QZ = new TencentShare(mActivity);
					TS_QZ.QAuth();
					TS_QZ.shareToQQzone();
					break;
					}
				default:
					break;
				}
				
				Toast.makeText(mActivity, "菜单["+ allOptionsMenuTexts[position]+ "]点击了.",Toast.LENGTH_SHORT).show();
			}
		});
		 dialog.show(); 
	}
	
	
	//简单自动生成表格
	public SimpleAdapter createSimpleAdapter(String[] menuNames,int[] menuImages){
		// One map per name, keyed by the two names in fromsAdapter, which SimpleAdapter binds to
		// the matching view ids in tosAdapter; menuImages must be at least as long as menuNames.
		List<Map<String, ?>> data = new ArrayList<Map<String, ?>>();
		String[] fromsAdapter = { RItemText, RItemImage };
		int[] tosAdapter = { R.id.item_text,R.id.item_image };
		for (int i = 0; i < menuNames.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(fromsAdapter[0], menuNames[i]);
			map.put(fromsAdapter[1], menuImages[i]);
			data.add(map);
		}
		return new SimpleAdapter(mActivity,data, R.layout.le_activity_menu_item,fromsAdapter, tosAdapter);
	}
	

	private static final String RItemText = "item_text";
	private static final String RItemImage = "item_image";
	
}
