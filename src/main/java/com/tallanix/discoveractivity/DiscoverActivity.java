/*
 * Shows a menu screen with four tiles and opens the map, post, nearby and favourites screens
 * according to the tile tapped. onClick routes each tile by view id to its method, and each method
 * stores a new Intent in the shared intent field before starting it. Posting needs a signed-in
 * user: without one, the login screen is started for a result, and onActivityResult calls
 * release() again once a user exists. A map view is built in onCreate and released in onDestroy.
 */
package com.tallanix.discoveractivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.avos.avoscloud.AVUser;
import com.tallanix.Defines;
import com.tallanix.R;
import com.tallanix.favoractivity.FavorActivity;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.nearbyactivity.NearbyActivity;

public class DiscoverActivity extends Activity implements View.OnClickListener{
	RelativeLayout mapsofa, release, nearsofa, collection;
	/**
	 * Overwritten by every navigation method; the login branch of release() uses a local Intent
	 * instead.
	 */
	public  Intent intent;
	private MapView mMapView;
	private AMap mAMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_sofa_layout);
		mapsofa = (RelativeLayout) findViewById(R.id.mapsofa);
		release = (RelativeLayout) findViewById(R.id.release);
		nearsofa = (RelativeLayout) findViewById(R.id.nearbysofa);
		collection = (RelativeLayout) findViewById(R.id.collection);
		mapsofa.setOnClickListener(this);
		release.setOnClickListener(this);
		nearsofa.setOnClickListener(this);
		collection.setOnClickListener(this);
        // The map view is inflated from a separate layout and never attached to this screen. It
        // still gets the onCreate lifecycle call, and onDestroy frees it.
        mMapView = (MapView) this.getLayoutInflater().inflate(
                R.layout.map_layout, null).findViewById(R.id.mapView);
        mAMap = mMapView.getMap();
        mMapView.onCreate(savedInstanceState);
	}
	//为地图界面提供的按钮
    public void mapsofa() {
		intent = new Intent(DiscoverActivity.this, MapActivity.class);
		// Passes this screen's name to MapActivity under the "classname" key.
		intent.putExtra("classname", "DiscoverActivity");
		startActivity(intent);
    }
    
    // Opens the post screen, asking for login first if no user is signed in
    public void release() {
		if (AVUser.getCurrentUser() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			// The request code tells onActivityResult that this login came from the post tile.
			startActivityForResult(intent, Defines.IntentRequestCode.LOGIN_FROM_DISCOVER_ACTIVITY);
		} else {
			intent = new Intent(this, PostSofaActivity.class);
			startActivity(intent);
		}
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked. Success is judged only by whether a user is now signed
		// in, so a cancelled login does nothing, and after a successful one release() takes its
		// post branch.
		if (Defines.IntentRequestCode.LOGIN_FROM_DISCOVER_ACTIVITY == requestCode) {
			if (AVUser.getCurrentUser() != null) {
				release();
			} 
		}
	}
    //供寻找附近的沙发们界面的方法
    public void nearsofa() {
    	intent = new Intent(this, NearbyActivity.class);
		startActivity(intent);
    }
   
    public void collection() {
    	intent = new Intent(this, FavorActivity.class);
		startActivity(intent);
    }
    
    @Override
	public void onClick(View v) {
		// Views whose ids are not listed here are ignored.
		switch (v.getId()) {
		case R.id.release:
			release();
			break;
		case R.id.mapsofa:
			mapsofa();
			break;
		case R.id.nearbysofa:
			nearsofa();
			break;
		case R.id.collection:
			collection();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mMapView is set in onCreate, so it is not null when this runs.
		mMapView.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home item finishes the screen, and the item is still passed on to super.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
