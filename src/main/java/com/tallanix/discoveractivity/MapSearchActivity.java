/*
 * Lets the user pick a place by dragging the map or by typing a keyword, and hands the choice back
 * to the caller through setResult. Each finished camera move schedules run() one second later on
 * the decor view. run() reverse-geocodes the map centre, and onRegeocodeSearched then shows the
 * address, stores the city code and starts a 1000 m nearby search. A ViewFlipper switches between
 * the map page and a keyword page, and keyword searches run in the last stored city code.
 * onPoiSearched routes each result to the nearby or keyword list by comparing its query with the
 * two stored queries.
 */
package com.tallanix.discoveractivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.avos.avoscloud.AVAnalytics;
import com.tallanix.R;

import java.util.ArrayList;

/**
 * 搜索地址和地图选点
 *    1.初始化地图位置
 *    2.地图移动后,延时一秒对地图中心逆地理编码,地址显示text赋值,并搜索附近地点
 *    3.点击附近地点列表条目,返回该地点
 *    4.输入界面EditText输入关键字,键盘enter搜索地点,点击条目返回该地点
 *	  界面有两个EditText，EditText 是用户输入的地址
 */
public class MapSearchActivity extends SherlockActivity implements GeocodeSearch.OnGeocodeSearchListener, AMap.OnCameraChangeListener, Runnable, PoiSearch.OnPoiSearchListener {

    /**
     * Result extra keys written by gotoChatPage.
     */
    public final static String ADDRESS = "address";
    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";

    /**
     * Boolean intent extras read in onCreateOptionsMenu to choose which menu, if any, is shown.
     */
    public static final String SEND_LOC = "send_location";
	public static final String VIEW_LOC = "view_location";

    /**
     * Keyword search results behind mMapSearchAdapt; onPoiSearched replaces the whole list rather
     * than adding to it.
     */
    private ArrayList<PoiItem> arrayList = new ArrayList<PoiItem>();
    /**
     * Set only by getCode; onRegeocodeSearched compares against it by identity to tell a list pick
     * from a centre lookup.
     */
    private RegeocodeQuery mRegeocodeQuery;
    private RegeocodeQuery mKeyWordQuery;
    private GeocodeSearch mGeocodeSearch;

    private double mLatitude;//纬度
    private double mLongitude;//经度
    private String mAddresString;//地址名字
	/**
	 * Point of the picked keyword row, kept until the reverse-geocode answer arrives so
	 * toPostSosfa can return it.
	 */
	LatLonPoint mLatLonPoint;//搜索定位

	private InputMethodManager mIMM;
	private MapView mMapView;

	private TextView mAddressName; //底部描述默认文字
	private ViewFlipper mViewFlipper;  //两个 EditText 界面布局切换
    private EditText mEditText; //底部描述
	private EditText mEditText1; //编辑界面输入
	private ListView mListView;//附近地点列表
	private ListView mEditListView; //输入界面列表
    private MapSearchAdapt mMapSearchAdapt;
	private MapSearchAdapt mNearBySearchAdapt;
	private static final int MAP_INDEX = 0;
	private static final int EDIT_TEXT_INDEX = 1;
	/**
	 * Address text of the picked keyword row, returned once its reverse-geocode answer arrives.
	 */
	private String mDetaildeAddress;
	private PoiSearch.Query mNearbyQuery;
	private PoiSearch.Query mQuery;
	/**
	 * Null until the first reverse-geocode answer; it scopes both searches and is returned by
	 * toPostSosfa.
	 */
	private String mCityCode;
	private ArrayList<PoiItem> mNrearByArraylist = new ArrayList<PoiItem>();
	private String mDescription;

	/**
	 * 移动地图到指定坐标
	 */
	public void setTargetLatLng(LatLng latLng) {
		// Zoom 10 with zero tilt and bearing.
		CameraPosition cameraPosition = new CameraPosition(latLng, 10.0F, 0.0F, 0.0F);
		mMapView.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapsearch);
		getSupportActionBar().setTitle(R.string.position);
		mViewFlipper = (ViewFlipper) findViewById(R.id.mapsearch_viewfipper);
		mListView = (ListView) findViewById(R.id.edit_listview);
		mMapView = (MapView) findViewById(R.id.mapsearch_mapView);
		mEditListView = (ListView) findViewById(R.id.edit_text_layout_list);
		mAddressName = (TextView) findViewById(R.id.mapsearch_addressName);
		mMapView.onCreate(savedInstanceState);
        mEditText1 = (EditText) findViewById(R.id.editText);
		mEditText = (EditText) findViewById(R.id.location_edittext);
        // The literal keys equal LATITUDE and LONGITUDE; missing extras give the point 0.0, 0.0.
        mLatitude = getIntent().getDoubleExtra("latitude", 0.0);//初始化经纬度
        mLongitude = getIntent().getDoubleExtra("longitude", 0.0);//初始化经纬度
        mDescription = getIntent().getStringExtra("description");
		mGeocodeSearch = new GeocodeSearch(this);//获取坐标描述
		mGeocodeSearch.setOnGeocodeSearchListener(this);
		mMapSearchAdapt = new MapSearchAdapt(arrayList, this);
		mNearBySearchAdapt = new MapSearchAdapt(mNrearByArraylist, this);

		// Reads mNrearByArraylist at click time; onPoiSearched reassigns the field and the adapter
		// data together, so the position matches the row shown.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				LatLonPoint latLonPoint = mNrearByArraylist.get(position).getLatLonPoint();
				// Province, city, district and snippet are joined with no separator.
				String adressName = mNrearByArraylist.get(position).getProvinceName() + mNrearByArraylist.get(position).getCityName()
						+ mNrearByArraylist.get(position).getAdName() + mNrearByArraylist.get(position).getSnippet();
				toPostSosfa(adressName, latLonPoint);
			}
		});
		//初始化表现出来时  地图界面
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude,
				mLongitude), 15);
		mMapView.getMap().moveCamera(update);
		mMapView.getMap().setOnCameraChangeListener(this);//监听地图移动事件的回调
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); //左上角返回箭头
		mIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mListView.setAdapter(mNearBySearchAdapt);

		// The keyword-page listeners are installed only when switching from the map page, and
		// again on each later switch.
		mEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewFlipper.getDisplayedChild() == MAP_INDEX) {
					mViewFlipper.setDisplayedChild(EDIT_TEXT_INDEX);
					mEditListView.setAdapter(mMapSearchAdapt); //显示匹配的地点列表
					mEditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							mDetaildeAddress = arrayList.get(position).getProvinceName()
									+ arrayList.get(position).getCityName() + arrayList.get(position).getAdName() + arrayList.get(position).getSnippet();
							mLatLonPoint = arrayList.get(position).getLatLonPoint();
							// The address is already built; the lookup only supplies the city
							// code, and its answer in onRegeocodeSearched calls toPostSosfa.
							getCode(arrayList.get(position).getLatLonPoint().getLatitude(), arrayList.get(position).getLatLonPoint().getLongitude());
						}
					});
					mEditText1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							mDescription = mEditText1.getText().toString();
							getTile(mDescription);
							// Returning true consumes the editor action, so its default handling
							// does not run.
							return true;
						}
					});
					findViewById(R.id.editText).requestFocus(); //光标获取焦点
					// Toggling brings up the keyboard for the focused input.
					mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}

	/**
	 * 返回选中地点的相关信息
	 */
	private void toPostSosfa(String adersName, LatLonPoint latLonPoint) {
		// The caller receives the point, the city code (null if no lookup has answered yet) and
		// the address text.
		Intent intent = new Intent();
		intent.putExtra("latLonPoint", latLonPoint);
		intent.putExtra("citycode", mCityCode);
		intent.putExtra("Adress", adersName);
		setResult(Activity.RESULT_OK, intent);
		finish();

	}

	/**
	 * 根据经度纬度  逆地理编码获取地址
	 */
	private void getCode(double latitute, double longitude) {
		LatLonPoint latLonPoint = new LatLonPoint(latitute, longitude);//初始化
		// The 200 is the search radius around the point, and GeocodeSearch.AMAP gives the
		// coordinate type.
		mRegeocodeQuery = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
		mGeocodeSearch.getFromLocationAsyn(mRegeocodeQuery);//获取地址地址坐标描述
	}

	/**
	 * 根据关键字 在当前城市搜索 地名
	 */
	private void getTile(String mDescription) {
		// An empty type string with the stored city code; only the first page of 20 results is
		// requested.
		mQuery = new PoiSearch.Query(mDescription, "", mCityCode);
		mQuery.setPageSize(20);
		PoiSearch poiSearch = new PoiSearch(this, mQuery);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}

	/**
	 * 以地图中心位置为圆心  搜索1000米内的附近地点
	 */
	private void nearbyTitle(String mDescription) {
		// Uses the centre's formatted address as the keyword, with up to 30 results per page.
		mNearbyQuery = new PoiSearch.Query(mDescription,
				"\ufffd\ufffd\ufffd\ufffd|\ufffd\ufffd\u02fe\ufffd\ufffd\u04b5", mCityCode);
		mNearbyQuery.setPageSize(30);
		PoiSearch poiSearch = new PoiSearch(this, mNearbyQuery);
		// Reads the centre at the moment of the call, which can differ from the point that was
		// geocoded if the map moved meanwhile.
		LatLng latLng = getCurrentTarget();
		LatLonPoint llp = new LatLonPoint(latLng.latitude, latLng.longitude);
		poiSearch.setBound(new PoiSearch.SearchBound(llp, 1000));
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}


    /**
     * 创建菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // SEND_LOC shows the send menu, VIEW_LOC shows no menu, and any other launch shows the
        // confirm item hidden.
        if (getIntent().getBooleanExtra(SEND_LOC, false)) {     //发消息过来的搜索地址消息
            getSupportMenuInflater().inflate(R.menu.send_loc_menu, menu);
        } else if (!getIntent().getBooleanExtra(VIEW_LOC, false)) {     //选择创建活动的地址，看位置过来的无任何菜单
            getSupportMenuInflater().inflate(R.menu.confirm_on_right, menu);
            MenuItem menuItem = menu.findItem(R.id.confirm);
            menuItem.setVisible(false);
        }
        return true;
    }

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
		mMapView.onPause();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Drops a pending centre lookup so run() cannot fire after the map is destroyed.
		getWindow().getDecorView().removeCallbacks(this);
		mMapView.onDestroy();
	}

	/**
	 * 菜单点击处理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: //返回键
				// On the map page home cancels the activity; on the keyword page it goes back to
				// the map and hides the keyboard.
				if (mViewFlipper.getDisplayedChild() == MAP_INDEX) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				} else if (mViewFlipper.getDisplayedChild() == EDIT_TEXT_INDEX) {
					mViewFlipper.setDisplayedChild(MAP_INDEX);
					mIMM.hideSoftInputFromWindow(mEditText1.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);//隐藏显示
				}

				break;
			case R.id.confirm://对右侧的文字 点击
				if (mViewFlipper.getDisplayedChild() == MAP_INDEX) { //地图
					mViewFlipper.setDisplayedChild(EDIT_TEXT_INDEX);
					mEditText1 = (EditText) findViewById(R.id.editText);
					mEditListView.setAdapter(mMapSearchAdapt);
					mEditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// On this path a row tap copies the row text into the input instead of
							// returning the place.
							TextView textView = (TextView) view.findViewById(R.id.edit_item_text);
							String address = textView.getText().toString();
							mEditText1.setText(address);
						}
					});
					mEditText1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							mDescription = mEditText1.getText().toString();
							getTile(mDescription);
							// Returning false leaves the editor action to its default handling
							// after the search starts.
							return false;
						}
					});
					findViewById(R.id.editText).requestFocus(); //获取焦点
					mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//输入键盘
				} else if (mViewFlipper.getDisplayedChild() == EDIT_TEXT_INDEX) {//文本
					mDescription = mEditText1.getText().toString();
					if (TextUtils.isEmpty(mDescription)) {
						Toast.makeText(this, R.string.address_text_is_empty, Toast.LENGTH_LONG).show();
					} else {
						// Reuses the launching intent, so its original extras go back to the
						// caller along with the typed "Adress".
						Intent intent = getIntent();
						intent.putExtra("Adress", mDescription);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				}
				break;
			// This is the last case, so the missing break falls through to nothing.
			case R.id.send_loc:
				gotoChatPage();
		}

		return true;
	}

	/**
     * @return 返回地图中心的坐标点
     */
    private LatLng getCurrentTarget() {
		// The camera target is the point at the centre of the map.
		return mMapView.getMap().getCameraPosition().target;
	}

    /**
     * 监听虚拟按键返回
     */
    @Override
    public void onBackPressed() {
        // On the keyword page back only flips to the map page; on the map page it finishes as
        // usual.
        if (mViewFlipper.getDisplayedChild() == EDIT_TEXT_INDEX) {
            mViewFlipper.setDisplayedChild(MAP_INDEX);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 监听地址返回信息  详细地址回调
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		//解析result获取地址描述信息
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				// One callback serves two flows. On the map page the result comes from the delayed
				// centre lookup and starts a nearby search. On the edit page only the answer to
				// getCode's query (a list pick) finishes with that pick; a centre lookup that
				// answers there is dropped.
				if (mViewFlipper.getDisplayedChild() == MAP_INDEX) {
					mAddresString = result.getRegeocodeAddress().getFormatAddress();
					mAddressName.setText(mAddresString);
					// This city code scopes later keyword and nearby searches.
					mCityCode = result.getRegeocodeAddress().getCityCode();
					nearbyTitle(mAddresString);
				} else if (result.getRegeocodeQuery() == mRegeocodeQuery) {
					mCityCode = result.getRegeocodeAddress().getCityCode();
					toPostSosfa(mDetaildeAddress, mLatLonPoint);
				}
			}
		} else {
            Log.i("EditLocationActivity", "regeocode failed: code =" + rCode);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }

    /**
     * 监听 地图移动事件的回调
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {

        // Removing the pending run first means a burst of moves yields one lookup; moves ending at
        // 0 s and 0.5 s give a single lookup at 1.5 s.
        getWindow().getDecorView().removeCallbacks(this);//移除任务
        getWindow().getDecorView().postDelayed(this, 1000);//延时一秒
    }

    /**
     * 延时任务：对地图中心点逆地理编码
     */
    @Override
    public void run() {
        LatLng latLng = getCurrentTarget();//获取经纬度
        LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
        // Held in a local rather than the field, so mRegeocodeQuery still points at getCode's
        // query and this answer never matches it.
        RegeocodeQuery mRegeocodeQuery = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        mGeocodeSearch.getFromLocationAsyn(mRegeocodeQuery);

    }

    /**
     * 发送地址点击跳转后传值
     */
    private void gotoChatPage() {
        LatLng latLng = getCurrentTarget();
        Intent intent = new Intent();
        intent.putExtra(LATITUDE, latLng.latitude);
        intent.putExtra(LONGITUDE, latLng.longitude);
        // Last centre address; null before any lookup answers, and it may describe an earlier
        // centre if the map moved within the last second.
        intent.putExtra(ADDRESS, mAddresString);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

	/**
	 * 地名查询回调处理
	 */
	@Override
	public void onPoiSearched(PoiResult poiResult, int rCode) {
		// Only code 0 is handled; results with other codes, or whose query matches neither stored
		// query, are dropped.
		if (rCode == 0) {
			if (poiResult != null && poiResult.getQuery() != null) {
				if (poiResult.getQuery().equals(mNearbyQuery)) {
					mNrearByArraylist = poiResult.getPois();
					mNearBySearchAdapt.setData(mNrearByArraylist);
				} else if (poiResult.getQuery().equals(mQuery)) {
					// Holds the first page only, since pages start at 0 and no other page is
					// requested.
					arrayList = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					mMapSearchAdapt.setData(arrayList);
				}

			}

		}
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {
	}
}
