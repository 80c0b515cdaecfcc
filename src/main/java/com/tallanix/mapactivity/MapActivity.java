/*
 * Shows a map of host points around the user and lets the user open a host's request screen or
 * hand the route to an external navigation app. Each time the camera settles, a cloud search runs
 * over the visible region, and its results become default markers; a host handed over by another
 * screen, at start or in a result, becomes a temporary marker while the defaults are hidden. Back
 * presses and map taps first close info windows and then drop the temporary marker and bring the
 * defaults back. Location fixes and orientation readings drive the map's own location layer, and
 * the MapView lifecycle calls are forwarded from the matching activity callbacks.
 */
package com.tallanix.mapactivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.VisibleRegion;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.Defines;
import com.tallanix.R;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.chat.service.LoginFinishReceiver;
import com.tallanix.favoractivity.FavorActivity;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.mapsearch.SearchMapActiviyt;
import com.tallanix.messagetab.MessageTab;
import com.tallanix.mineactivity.MineActivity;
import com.tallanix.nearbyactivity.NearbyActivity;
import com.tallanix.searchactivity.SearchActivity;
import com.tallanix.sendrequestactivity.SendRequestActivity;
import com.tallanix.services.CloudSearchWrapper;
import com.tallanix.services.HostPointHistoryData;
import com.tallanix.utils.LocationUtils;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own map location source, info window adapter, map event listener, location
 * listener, sensor listener and cloud search listener, so every callback lands on this one
 * instance.
 */
public class MapActivity extends SherlockActivity implements LocationSource, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
        AMap.OnMapClickListener, AMap.OnCameraChangeListener, AMapLocationListener, SensorEventListener, CloudSearchWrapper.CloudSearchListener {
    LoginFinishReceiver loginFinishReceiver;
    private AMap mAMap;
    private MapView mMapView;
    private LocationManagerProxy mLocationManagerProxy;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private OnLocationChangedListener mLocationChagedListener;
    /**
     * Marker whose info window was last tapped; startGaode and startBaiduMap read it as the route
     * destination, so it must be set before either is called.
     */
    public Marker mCurrentMaker;
    /**
     * Name of the screen that started this one; it picks the action bar content and decides
     * whether location fixes reach the map's location layer.
     */
    private String classname;

    /**
     * Holds the most recently created instance, set in onCreate.
     */
    public static MapActivity ctx;

    /**
     * Markers for a single host handed over by another screen; visible only while
     * mShowDefaultMarkers is false.
     */
    private ArrayList<Marker> mTemporaryMarkers = new ArrayList<Marker>();
    /**
     * Markers built from cloud search results, kept across searches and hidden while a temporary
     * marker is shown.
     */
    private ArrayList<Marker> mDefaultMarkers = new ArrayList<Marker>();

    private static final long TWO_BACK_CLICKS_INTERVAL_MILLIS = 3000;
    private long mBackPressedTimeMillis;

    /**
     * Selects which marker list counts as current for hideAllInfoWindow and for the visibility of
     * new default markers.
     */
    private boolean mShowDefaultMarkers = true;

    /**
     * Delay in milliseconds before a redraw after an orientation change.
     */
    private static final long INVALIDATE_DELAY = 100;
    /**
     * Redraws the map; posted by onSensorChanged so the rotated location icon is shown.
     */
    private Runnable mInvalidateRunnable = new Runnable() {
        @Override
        public void run() {
            mAMap.invalidate();
        }
    };
    /**
     * Searches with an empty keyword inside the current visible bounds; results arrive in
     * onCloudSearched, and each run builds a new wrapper.
     */
    private Runnable mCloudSearchRunnable = new Runnable() {
        @Override
        public void run() {
            VisibleRegion visibleRegion = mAMap.getProjection().getVisibleRegion();
            LatLngBounds bounds = visibleRegion.latLngBounds;
            CloudSearchWrapper cloudSearchWrapperse = new CloudSearchWrapper(MapActivity.this);
            cloudSearchWrapperse.setCloudSearchListener(MapActivity.this);
            // Passes the southwest corner first, then the northeast corner, each as latitude then
            // longitude.
            cloudSearchWrapperse.search("", bounds.southwest.latitude,
                    bounds.southwest.longitude, bounds.northeast.latitude,
                    bounds.northeast.longitude
            );
        }
    };

    /**
     * The home button closes the screen, and the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        setContentView(R.layout.map_layout);
        mMapView = (MapView) findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState); // 此方法必须重写
        // The push callback and the notification fallback start this screen with no "classname"
        // extra; it then behaves as the plain map, as after onLocationButtonClick.
        classname = getIntent().getStringExtra("classname");
        if (classname == null) {
            classname = "MapActivity";
        }
        // A host tap records it in the history, which must be loaded when this is the first screen.
        HostPointHistoryData.getInstance().load();
        // Must follow mMapView.onCreate, since initMap takes the map from the view.
        initMap();
        if (classname.equals("CityUserActivity")) {
            getSupportActionBar().setTitle(R.string.action_message);

        } else {
            getSupportActionBar().setCustomView(R.layout.map_activity_search_button_layout);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }
        LoginFinishReceiver.broadcast(this);
        // For these three callers the hostPointInfo extra must hold a HostPointInfo; addHostPoint
        // reads it without a null check, and the marker it returns is shown and centred.
        if (classname.equals("NearbyActivity") || classname.equals("FavorActivity") || classname.equals("CityUserActivity")) {
            Serializable hostPointInfo = getIntent().getSerializableExtra("hostPointInfo");
            setMarkersVisible(mDefaultMarkers, false);
            mShowDefaultMarkers = false;
            clearTemporaryHostPoints();
            Marker marker = addHostPoint(mMapView, (HostPointInfo) hostPointInfo, mTemporaryMarkers);
            marker.showInfoWindow();
            moveCameraToSeeMarker(mMapView, marker);
        }
    }


    /**
     * Runs its setup only while mAMap is null, so listeners and style are set once per instance.
     */
    private void initMap() {
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            mAMap.getUiSettings().setMyLocationButtonEnabled(false);
            mAMap.getUiSettings().setZoomControlsEnabled(false);
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                    .fromResource(R.drawable.location_marker)).anchor(0.5f, 0.5f);
            // 去掉定位蓝点白色边
            myLocationStyle.strokeColor(Color.TRANSPARENT);
            myLocationStyle.radiusFillColor(Color.argb(70, 160, 200, 230)); // 设置定位蓝点精度圈的填充颜色
            mAMap.setMyLocationStyle(myLocationStyle);
            mAMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Makes the map call activate and deactivate on this activity to start and stop
            // location updates.
            mAMap.setLocationSource(this);// 设置定位监听
            mAMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false


            mAMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
            mAMap.setInfoWindowAdapter(this);// 设置自定义infowindow
            mAMap.setOnMarkerClickListener(this);
            mAMap.setOnMapClickListener(this);
            mAMap.setOnCameraChangeListener(this);
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        // Restarts location updates with the listener kept from the last activate call and
        // registers the orientation sensor again, undoing what onPause stopped.
        super.onResume();

        AVAnalytics.onResume(this);
        mMapView.onResume();
        activate(mLocationChagedListener);
        registerOrientationSensor();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        // Stops the sensor and location updates before pausing the map view, so no callback
        // reaches a paused map.
        super.onPause();

        AVAnalytics.onPause(this);
        unregisterOrientationSensor();
        deactivate();
        mMapView.onPause();

        // Writes the host history on a background thread so the pause does not wait on the save.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HostPointHistoryData.getInstance().save();
                return null;
            }
        }.execute();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending cloud search so it cannot run against the destroyed map.
        mMapView.removeCallbacks(mCloudSearchRunnable);
        mMapView.onDestroy();
    }

    // 按返回键返回地图店铺集合
    public void onBackPressed() {
        // The first back press only closes open info windows, and if a temporary marker existed it
        // is removed and the defaults return; the screen is left only when no info window was
        // open.
        if (hideAllInfoWindow()) {
            if (clearTemporaryHostPoints()) {
                setMarkersVisible(mDefaultMarkers, true);
                mShowDefaultMarkers = true;
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 响应搜索回来的结果，在此显示
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two login codes come from the login screen started by startMineActivity and
        // startMessageActivity. The target page opens only if a user is now logged in.
        if (Defines.IntentRequestCode.LOGIN_FROM_MINE_ACTIVITY == requestCode) { // 点击我，登陆成功
            if (AVUser.getCurrentUser() != null) {
                startMineActivity(null);
            }
        } else if (Defines.IntentRequestCode.LOGIN_FROM_MESSAGE_ACTIVITY == requestCode) { // 点击消息，登陆成功
            if (AVUser.getCurrentUser() != null) {
                startMessageActivity(null);
            }
        } else if (Defines.IntentRequestCode.SEARCH_ACTIVITY == requestCode || Defines.IntentRequestCode.NEARBY_ACTIVITY == requestCode
                || Defines.IntentRequestCode.FAVOR_ACTIVITY == requestCode) {// 搜索，附近，收藏返回
            // On RESULT_OK data must hold a HostPointInfo, which replaces any earlier temporary
            // marker and hides the defaults, as in onCreate.
            if (RESULT_OK == resultCode) {
                Serializable hostPointInfo = data.getSerializableExtra("hostPointInfo");
                setMarkersVisible(mDefaultMarkers, false);
                mShowDefaultMarkers = false;
                clearTemporaryHostPoints();
                Marker marker = addHostPoint(mMapView, (HostPointInfo) hostPointInfo, mTemporaryMarkers);
                marker.showInfoWindow();
                moveCameraToSeeMarker(mMapView, marker);
            } else if (Defines.ActivityResult.START_NEARBY_ACTIVITY == resultCode) {
                startNearbyActivity(null);
            }
        }
    }

    /**
     * 通过地图定位标记按钮定位到用户当前位置，不需重新定位
     */
    public void onLocationButtonClick(View view) {
        // Resets the caller so later location fixes reach the map's location layer again.
        classname = "MapActivity";
        Location myLocation = mMapView.getMap().getMyLocation();
        if (!validateMyLocation(myLocation)) {
            return;
        }

        LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        // Keeps the current zoom and only moves the centre to the user.
        float zoom = mMapView.getMap().getCameraPosition().zoom;

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        mMapView.getMap().animateCamera(cameraUpdate);
    }

    /**
     * Returns false and shows a toast while the map has no location fix yet, that is, when the
     * location is null.
     */
    private boolean validateMyLocation(Location myLocation) {
        boolean result = true;
        if (myLocation == null) {
            Toast.makeText(this, R.string.locating_your_position_text, Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * 地图放大
     */
    public void onZoomInButtonClick(View view) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
        mMapView.getMap().animateCamera(cameraUpdate);
    }

    /**
     * 地图缩小
     */
    public void onZoomOutButtonClick(View view) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomOut();
        mMapView.getMap().animateCamera(cameraUpdate);
    }

    /**
     * 响应搜索按钮，到搜索页面
     */
    public void startSearchActivity(View view) {
        // Unlike the other navigation buttons, this one closes the map screen after starting the
        // search.
        Intent intent = new Intent(this, SearchMapActiviyt.class);
        startActivity(intent);
        finish();
    }

    /**
     * 关键字搜索当前地图区域的房东，结果回到 onActivityResult (202)
     */
    public void startKeywordSearchActivity(View view) {
        Intent intent = new Intent(this, SearchActivity.class);
        // Sends the current fix, which can be null, and the visible bounds so the search covers
        // the area on screen.
        intent.putExtra("myLocation", mAMap.getMyLocation());
        intent.putExtra("latLngBounds", mAMap.getProjection().getVisibleRegion().latLngBounds);
        startActivityForResult(intent, Defines.IntentRequestCode.SEARCH_ACTIVITY);
    }

    /**
     * 响应附近按钮，到附近页面
     */
    public void startNearbyActivity(View view) {
        // Opens only once a fix exists; the same method runs again when a search, nearby or favor
        // result asks for START_NEARBY_ACTIVITY.
        Intent intent = new Intent(this, NearbyActivity.class);
        Location me = mAMap.getMyLocation();
        if (!validateMyLocation(me)) {
            return;
        }
        intent.putExtra("myLocation", me);
        startActivityForResult(intent, Defines.IntentRequestCode.NEARBY_ACTIVITY);
    }

    /**
     * 响应收藏按钮，到收藏页面
     */
    public void startFavorActivity(View view) {
        Intent intent = new Intent(this, FavorActivity.class);
        intent.putExtra("myLocation", mAMap.getMyLocation());
        startActivityForResult(intent, Defines.IntentRequestCode.FAVOR_ACTIVITY);
    }

    /**
     * 响应消息按钮，到消息页面
     */
    public void startMessageActivity(View view) {

        // Without a logged-in user the login screen opens first, and onActivityResult opens the
        // message page after a successful login.
        if (AVUser.getCurrentUser() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, Defines.IntentRequestCode.LOGIN_FROM_MESSAGE_ACTIVITY);
        } else {
            Intent intent = new Intent(this, MessageTab.class);
            startActivity(intent);
        }

    }

    /**
     * 响应我按钮，到我的页面
     */
    public void startMineActivity(View view) {
        // Same login flow as startMessageActivity, using the mine-screen request code.
        if (AVUser.getCurrentUser() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, Defines.IntentRequestCode.LOGIN_FROM_MINE_ACTIVITY);
        } else {
            Intent intent = new Intent(this, MineActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 激活定位
     */
    public void activate(OnLocationChangedListener listener) {
        // Keeps the listener for onLocationChanged and builds the proxy only when deactivate has
        // cleared it, so repeated resumes reuse one proxy.
        mLocationChagedListener = listener;
        if (mLocationManagerProxy == null) {
            mLocationManagerProxy = LocationManagerProxy.getInstance(this);

        }
        // 每2000ms或移动10米请求一次定位
        mLocationManagerProxy.requestLocationData("lbs", 2000, 10, this);
    }

    /**
     * 停止定位
     */
    public void deactivate() {
        // Removes updates, destroys the proxy and clears the field, so the next activate builds a
        // fresh proxy.
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy.destroy();
        }
        mLocationManagerProxy = null;
    }

    /**
     * 气泡点击事件
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        // Remembers the tapped marker for later navigation calls before opening the request
        // screen.
        mCurrentMaker = marker;
        startSendRequestActivity(marker);
    }

    /**
     * 跳转高德导航
     */

    public void startGaode() {
        try {
            Location myLocation = mAMap.getMyLocation();
            if (!validateMyLocation(myLocation)) {
                return;
            }

            double dLat = mCurrentMaker.getPosition().latitude;
            double dLon = mCurrentMaker.getPosition().longitude;
            // The start name is the location provider's name and the destination name is the
            // marker title; the other parameters are fixed values passed as they stand.
            String urlGD = "androidamap://route?sourceApplication=" + "TallaNix" + "&slat="
                    + myLocation.getLatitude() + "&slon=" + myLocation.getLongitude() + "&sname="
                    + myLocation.getProvider() + "&dlat=" + (dLat) + "&dlon=" + (dLon) + "&dname="
                    + mCurrentMaker.getTitle() + "&dev=" + 0 + "&m=" + 0 + "&t=" + 4 + "&showType=" + 1;
            Intent intent = Intent.getIntent(urlGD);
            startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException a) {
            a.printStackTrace();
            Toast.makeText(this, R.string.app_not_installed_text, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Treats longitude as x and latitude as y, turns the point into a radius and an angle, nudges
     * each by a small sine or cosine term, then adds fixed offsets to the results and returns them
     * as latitude and longitude.
     */
    private static LatLng convertToBaidu(final LatLng latLng) {
        double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
        final double x = latLng.longitude;
        final double y = latLng.latitude;
        final double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        final double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        final double bd_lon = z * Math.cos(theta) + 0.0065;
        final double bd_lat = z * Math.sin(theta) + 0.006;
        return new LatLng(bd_lat, bd_lon);
    }

    /**
     * 跳转百度地图导航
     */

    public void startBaiduMap() {
        try {
            Location myLocation = mAMap.getMyLocation();
            if (!validateMyLocation(myLocation)) {
                return;
            }

            double dLat = mCurrentMaker.getPosition().latitude;
            double dLon = mCurrentMaker.getPosition().longitude;
            // Only the destination goes through convertToBaidu; the origin is sent as the raw fix.
            LatLng baiduLatLng = convertToBaidu(new LatLng(dLat, dLon));
            // An intent URI that names the target package and scheme, so Intent.getIntent builds
            // an explicit intent for that app.
            String urlBd = "intent://map/direction?" + "origin=latlng:" + myLocation.getLatitude() + ","
                    + myLocation.getLongitude() + "|name:" + myLocation.getProvider() + "&"
                    + "destination=latlng:" + baiduLatLng.latitude + "," + baiduLatLng.longitude + "|name:" + mCurrentMaker.getTitle() + "|"
                    + "TallaNix#Intent;" + "scheme=bdapp;package=com.baidu.BaiduMap;end";
            Intent intent = Intent.getIntent(urlBd);
            startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.app_not_installed_text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the tap in the host history before opening the request screen with the marker's
     * HostPointInfo and this screen's class tag.
     */
    private void startSendRequestActivity(Marker marker) {
        HostPointInfo hostPointInfo = (HostPointInfo) marker.getObject();
        HostPointHistoryData.getInstance().onHostPointClick(hostPointInfo);
        Intent intent = new Intent(this, SendRequestActivity.class);
        intent.putExtra("hostPointInfo", hostPointInfo);
        intent.putExtra("classname", Defines.ChatMsgEventType.CLASS_MAP_ACTIVITY);
        startActivity(intent);
    }

    /**
     * Builds a new view on each call and fills it from the marker's HostPointInfo.
     */
    @Override
    public View getInfoWindow(final Marker marker) {

        View infoWindow = View.inflate(this, R.layout.info_window_layout, null);
        // The marker object must be a HostPointInfo, which every marker gets in addMarker or
        // addHostPoint. SEX_FEMALE selects the female color, and any other value the male color.
        HostPointInfo host = (HostPointInfo) marker.getObject();
        ImageView ivAvatar = (ImageView) infoWindow.findViewById(R.id.info_window_avatar);
        TextView tvNickName = (TextView) infoWindow.findViewById(R.id.info_window_nickname);
        int maleColor = getResources().getColor(R.color.info_window_male);
        int femaleColor = getResources().getColor(R.color.info_window_female);
        if (host.getSex() == HostPointInfo.SEX_FEMALE) {
            tvNickName.setTextColor(femaleColor);
        } else {
            tvNickName.setTextColor(maleColor);
        }

        TextView tvAddr = (TextView) infoWindow.findViewById(R.id.info_window_addr);
        RatingView rvRating = (RatingView) infoWindow.findViewById(R.id.info_window_rating);
        // A null or empty avatar URL shows the default image; otherwise the image loader fills the
        // view asynchronously.
        if (TextUtils.isEmpty(host.getAvatarUrl())) {
            ivAvatar.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(host.getAvatarUrl(), ivAvatar);
        }

        // A null or empty nickname shows the username; any other nickname shows the title.
        if (host.getNickname() != null) {
            if (host.getNickname().equals("")) {
                tvNickName.setText(host.getUsername());
            } else {
                tvNickName.setText(host.getTitle());
            }
        } else {
            tvNickName.setText(host.getUsername());
        }
        tvAddr.setText(host.getAddress());
        rvRating.setRating(host.getRate());
        return infoWindow;
    }

    /**
     * Returns null because getInfoWindow already supplies the whole window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Toggles the info window; returning true marks the tap as handled by this method.
        if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
        }
        return true;
    }

    /**
     * Looks up the sensor service and the orientation sensor on each resume and registers at the
     * normal rate.
     */
    private void registerOrientationSensor() {
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void unregisterOrientationSensor() {
        // Relies on registerOrientationSensor having run in onResume, since mSensorManager is only
        // set there.
        mSensorManager.unregisterListener(this, mSensor);
    }

    /**
     * Part of the Android location listener interface that AMapLocationListener extends; fixes
     * arrive in the AMapLocation overload below.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    /**
     * 定位结果在此返回
     */
    public void onLocationChanged(AMapLocation location) {
        if (mLocationChagedListener != null && location != null) {
            LocationUtils.setDefaultValue("", location.getLongitude(), location.getLatitude(), getApplicationContext());
            if (classname.equals("NearbyActivity") || classname.equals("FavorActivity") || classname.equals("CityUserActivity")) {
            } else {
                mLocationChagedListener.onLocationChanged(location);// 显示系统小蓝点
            }

        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {

            // For the orientation sensor the first value is the azimuth in degrees; it is passed
            // negated as the location icon's rotation.
            float rotationAngle = event.values[SensorManager.DATA_X];
            mAMap.setMyLocationRotateAngle(-rotationAngle);
            // Cancelling before posting keeps at most one redraw pending.
            mMapView.removeCallbacks(mInvalidateRunnable);
            mMapView.postDelayed(mInvalidateRunnable, INVALIDATE_DELAY);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * On camera change finish: schedules a cloud search of the visible region.
     *
     * @param cameraPosition the camera position
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Debounces searches: three quick pans each cancel the pending run, so one search runs
        // 1000 ms after the last camera stop.
        mMapView.removeCallbacks(mCloudSearchRunnable);
        mMapView.postDelayed(mCloudSearchRunnable, 1000);
    }

    /**
     * Adds each non-null result to the default markers; a point already shown is updated rather
     * than added twice, and markers from earlier searches stay.
     */
    protected void showNewHostPoints(List<HostPointInfo> hostPointInfos) {
        if (hostPointInfos == null) {
            return;
        }

        for (HostPointInfo hpInfo : hostPointInfos) {
            if (hpInfo != null) {
                addHostPoint(mMapView, hpInfo, mDefaultMarkers);
            }
        }
    }

    @Override
    public void onMapClick(LatLng point) {
        if (hideAllInfoWindow()) {
            if (clearTemporaryHostPoints()) {
                setMarkersVisible(mDefaultMarkers, true);
                mShowDefaultMarkers = true;
            }
        }
    }

    /**
     * Looks for the point only in the given list; a match gets the new position, icon and a clone
     * of the info, and otherwise a new marker is added.
     */
    private Marker addHostPoint(MapView mapView, HostPointInfo hostPointInfo, List<Marker> markers) {
        Marker marker = findInMap(hostPointInfo, markers);
        int resId;
        if (hostPointInfo.getSex() == HostPointInfo.SEX_FEMALE) {
            resId = R.drawable.location_female;
        } else {
            resId = R.drawable.location_male;
        }
        if (marker == null) {
            marker = addMarker(mapView, markers, hostPointInfo, resId);
        } else {
            marker.setPosition(new LatLng(hostPointInfo.getLatitude(), hostPointInfo.getLongitude()));
            marker.setIcon(BitmapDescriptorFactory.fromResource(resId));
            marker.setObject(hostPointInfo.clone());
        }
        return marker;
    }

    /**
     * Checks only the current list, chosen by mShowDefaultMarkers.
     */
    private boolean hideAllInfoWindow() {
        boolean result = false;
        if (mShowDefaultMarkers) {
            result = hideInfoWindows(mDefaultMarkers);
        } else {
            result = hideInfoWindows(mTemporaryMarkers);
        }
        return result;
    }

    /**
     * Hide info windows.
     * 
     * @see {@link Marker#hideInfoWindow()}
     */
    private boolean hideInfoWindows(ArrayList<Marker> markers) {
        boolean result = false;
        for (Marker marker : markers) {
            if (marker.isVisible() && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns whether any temporary marker was removed, which tells callers to show the defaults
     * again.
     */
    private boolean clearTemporaryHostPoints() {
        return clearMarkers(mTemporaryMarkers);
    }

    private void setMarkersVisible(ArrayList<Marker> markers, boolean visibility) {
        for (Marker marker : markers) {
            marker.setVisible(visibility);
        }
    }

    /**
     * The title, position, icon and address snippet come from the HostPointInfo, and the marker
     * keeps a clone of it for the info window and findInMap.
     */
    private Marker addMarker(MapView mapView, List<Marker> markers, HostPointInfo hostPointInfo,
                             int resId) {
        String title = hostPointInfo.getTitle();
        LatLng latlng = new LatLng(hostPointInfo.getLatitude(), hostPointInfo.getLongitude());
        Marker marker =
                mapView.getMap().addMarker(
                        new MarkerOptions().position(latlng).title(title)
                                .icon(BitmapDescriptorFactory.fromResource(resId)).draggable(false)
                                .snippet(hostPointInfo.getAddress()).visible(mShowDefaultMarkers));

        marker.setObject(hostPointInfo.clone());
        // A temporary marker is always visible. A default marker stays hidden while the defaults
        // are, as the visible option above was built.
        marker.setVisible(markers == mTemporaryMarkers || mShowDefaultMarkers);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes each marker from the map and destroys it, then empties the list; a null or empty
     * list returns false and changes nothing.
     */
    private boolean clearMarkers(ArrayList<Marker> markers) {
        boolean result = false;
        if (markers != null && markers.size() != 0) {
            for (Marker marker : markers) {
                marker.remove();
                marker.destroy();
            }
            markers.clear();
            result = true;
        }
        return result;
    }

    /**
     * Returns the first marker whose stored info has the same pointID; markers with no stored info
     * are skipped, and a null argument or an empty list returns null.
     */
    private static Marker findInMap(HostPointInfo hostPointInfo, List<Marker> markers) {
        Marker result = null;
        for (Marker marker : markers) {
            HostPointInfo info = (HostPointInfo) marker.getObject();
            if (info == null || hostPointInfo == null) {
                continue;
            }
            String pointID = hostPointInfo.getPointID();
            String pointIDtmp = info.getPointID();
            if (pointID.equals(pointIDtmp)) {
                result = marker;
                break;
            }
        }
        return result;
    }

    /**
     * Centres on the marker at the current zoom and animates the move.
     */
    private void moveCameraToSeeMarker(MapView mapView, Marker marker) {
        CameraUpdate cameraUpdate =
                CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
                        mapView.getMap().getCameraPosition().zoom);
        mapView.getMap().animateCamera(cameraUpdate);
    }

    /**
     * Hands the result list to showNewHostPoints, which ignores a null list.
     */
    @Override
    public void onCloudSearched(CloudSearchWrapper.CloudSearchResult cloudSearchResult) {
        showNewHostPoints(cloudSearchResult.data);
    }
}
