/*
 * A map screen for choosing, sending or viewing a location, built on a ViewFlipper with a map page
 * and a description editor. The user pans the map, and the camera centre is the chosen point. Each
 * settled camera move schedules a reverse-geocode lookup whose result fills the address label and
 * the editor. Intent extras pick the mode: pick mode confirms coordinates and then a description,
 * send mode returns coordinates with the last found address, and view mode shows a marker and no
 * menu items. The activity forwards its lifecycle calls to the MapView.
 */
package com.tallanix.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.avos.avoscloud.AVAnalytics;
import com.tallanix.R;

public class EditLocationActivity extends SherlockActivity implements
		GeocodeSearch.OnGeocodeSearchListener, AMap.OnCameraChangeListener, Runnable {
	/**
	 * Child positions in the ViewFlipper; the menu, back and geocode handlers all branch on which
	 * one is shown.
	 */
	private static final int MAP_INDEX = 0;
	private static final int EDIT_TEXT_INDEX = 1;
	/**
	 * Boolean intent extras: SEND_LOC selects send mode, VIEW_LOC selects view mode, and neither
	 * gives pick mode.
	 */
	public static final String SEND_LOC = "send_location";
	public static final String VIEW_LOC = "view_location";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ADDRESS = "address";
	public static final String TYPE = "type";
	public static final String TYPE_SCAN = "scan";
	public static final String TYPE_SELECT = "select";
	
	public static final int SEND = 0;
	/**
	 * Built up in two confirm steps: coordinates when leaving the map page, then the description
	 * when confirming the editor.
	 */
	private Intent mResultData = new Intent();

	private String mDescription;
	private EditText mEditText;
	private double mLatitude;
	private double mLongitude;

	private ViewFlipper mViewFlipper;
	private MapView mMapView;
	/**
	 * Last reverse-geocoded address; it stays null until a lookup succeeds and is passed as the
	 * ADDRESS extra in send mode.
	 */
	private String mAddresString;
	private InputMethodManager mIMM;
	private GeocodeSearch mGeocodeSearch;
	private TextView mAddressName;

	public void setTargetLatLng(LatLng latlng) {
		CameraPosition position = new CameraPosition(latlng, 10.0f, 0, 0);
		mMapView.getMap().moveCamera(
				CameraUpdateFactory.newCameraPosition(position));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_location_layout);

		mViewFlipper = (ViewFlipper) findViewById(R.id.editLocationLayout);
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.onCreate(savedInstanceState);

		// Missing extras default to 0.0, so the map then opens at latitude 0, longitude 0.
		mLatitude = getIntent().getDoubleExtra(LATITUDE, 0.0);
		mLongitude = getIntent().getDoubleExtra(LONGITUDE, 0.0);
		mDescription = getIntent().getStringExtra(
				"description");
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
				new LatLng(mLatitude, mLongitude), 10.0f);
		mMapView.getMap().moveCamera(update);
		mMapView.getMap().setOnCameraChangeListener(this);

		mEditText = (EditText) findViewById(R.id.editText);
		mEditText.setText(mDescription);

		mAddressName = (TextView) findViewById(R.id.addressName);
		mAddressName.setText(mDescription);
		// View mode hides the address label and both icons and puts a fixed marker on the given
		// point.
		if (getIntent().getBooleanExtra(VIEW_LOC, false)) {

			mAddressName.setVisibility(View.INVISIBLE);
			ImageView postion = (ImageView) findViewById(R.id.imageView1);
			postion.setVisibility(View.INVISIBLE);
			ImageView addressIcon = (ImageView) findViewById(R.id.imageView2);
			addressIcon.setVisibility(View.INVISIBLE);
			
			LatLng latlng = new LatLng(mLatitude, mLongitude);
			mMapView.getMap().addMarker(
					new MarkerOptions()
							.position(latlng)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_male))
							.visible(true));
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// run() uses this object; because run() is only posted with a 1-second delay from a camera
		// callback, it executes after onCreate has finished.
		mGeocodeSearch = new GeocodeSearch(this);
		mGeocodeSearch.setOnGeocodeSearchListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// SEND_LOC is checked first, so it wins when both flags are set; view mode inflates
		// nothing, leaving only the home button.
		if (getIntent().getBooleanExtra(SEND_LOC, false)) {
			getSupportMenuInflater().inflate(R.menu.send_loc_menu, menu);
		} else if (!getIntent().getBooleanExtra(VIEW_LOC, false)){
			getSupportMenuInflater().inflate(R.menu.confirm_on_right, menu);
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
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending reverse-geocode lookup, which would read the destroyed map.
		getWindow().getDecorView().removeCallbacks(this);
		mMapView.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (mViewFlipper.getDisplayedChild() == MAP_INDEX) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			} else if (mViewFlipper.getDisplayedChild() == EDIT_TEXT_INDEX) {
				mViewFlipper.setDisplayedChild(MAP_INDEX);
				// toggleSoftInput flips the keyboard state, so the same call hides it here and
				// shows it when confirm opens the editor.
				mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
			
		case R.id.confirm:
			// On the map page, confirm stores the camera centre rather than any marker or geocoded
			// address.
			if (mViewFlipper.getDisplayedChild() == MAP_INDEX) {
				LatLng position = getCurrentTarget();
				mResultData.putExtra(LATITUDE, position.latitude);
				mResultData
						.putExtra(LONGITUDE, position.longitude);
				mViewFlipper.setDisplayedChild(EDIT_TEXT_INDEX);
				findViewById(R.id.editText).requestFocus();
				mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

			} else if (mViewFlipper.getDisplayedChild() == EDIT_TEXT_INDEX) {
				mDescription = ((EditText) findViewById(R.id.editText))
						.getText().toString();
				// An empty description keeps the editor open with a toast; the stored coordinates
				// stay in mResultData for the next attempt.
				if (TextUtils.isEmpty(mDescription)) {
					Toast.makeText(EditLocationActivity.this,
							R.string.address_text_is_empty,
							Toast.LENGTH_LONG).show();
					break;
				}
				mResultData.putExtra(
						"description",
						mDescription);
				setResult(RESULT_OK, mResultData);
				finish();
			}
			break;
			
		case R.id.send_loc:
			gotoChatPage();
			break;
		default:
			break;
		}

		return true;
	}

	private LatLng getCurrentTarget() {
		CameraPosition cameraPosition = mMapView.getMap().getCameraPosition();
		return cameraPosition.target;
	}

	@Override
	public void onBackPressed() {
		// Back on the editor only switches to the map; unlike home, it leaves the keyboard alone.
		if (mViewFlipper.getDisplayedChild() == EDIT_TEXT_INDEX) {
			mViewFlipper.setDisplayedChild(MAP_INDEX);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only rCode 0 is treated as success; any other code is logged and the label keeps its
		// previous text.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				// A result that arrives while the editor is shown is dropped, so it cannot
				// overwrite text the user is typing.
				if (mViewFlipper.getDisplayedChild() == MAP_INDEX) {
					mAddresString = result.getRegeocodeAddress()
							.getFormatAddress();
					mEditText.setText(mAddresString);
					mAddressName.setText(mAddresString);
				}
			}
		} else {
			Log.i("EditLocationActivity", "regeocode failed: code =" + rCode);
		}

	}

	@Override
	public void onCameraChange(CameraPosition position) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Cancelling the pending lookup before reposting debounces the map: stops at 0, 400 and
		// 800 ms give a single query at 1800 ms.
		getWindow().getDecorView().removeCallbacks(this);
		getWindow().getDecorView().postDelayed(this, 1000);
	}

	@Override
	public void run() {
		// Reads the centre at run time; after the delay this is where the camera came to rest.
		LatLng target = getCurrentTarget();
		LatLonPoint lp = new LatLonPoint(target.latitude, target.longitude);
		RegeocodeQuery query = new RegeocodeQuery(lp, 200, "autonavi");
		// The query is asynchronous; its result is delivered to onRegeocodeSearched.
		mGeocodeSearch.getFromLocationAsyn(query);
	}

	private void gotoChatPage() {
		// Send mode builds a fresh intent from the current centre and mAddresString, so no
		// description is included.
		LatLng position = getCurrentTarget();
		Intent resultData = new Intent();
		resultData.putExtra(LATITUDE, position.latitude);
		resultData.putExtra(LONGITUDE, position.longitude);
		resultData.putExtra(ADDRESS, mAddresString);
		setResult(RESULT_OK, resultData);
		finish();
	}
}
