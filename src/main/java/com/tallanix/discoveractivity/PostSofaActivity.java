/*
 * Lets the current user edit and publish their hosting offer: amenity yes/no options, a maximum
 * guest count, a remark, and an address with coordinates and city code. initView fills the screen
 * and the button flags from the current user's stored profile. Clicks on rows 2 to 7 open yes/no
 * dialogs that change one flag and its image, and row 8 opens a count picker that writes into
 * mTextView. The address field opens a map screen whose result replaces the address, coordinates
 * and city code, and an EventBus MessageEvent can replace the address text alone. The post menu
 * item copies all of this onto the current user, saves it in the background and closes the screen.
 */
package com.tallanix.discoveractivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.services.core.LatLonPoint;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.tallanix.R;
import com.tallanix.cloudobjects.WTUser;

import de.greenrobot.event.EventBus;

/**
 * Also serves as the click listener for the option rows, so a single onClick dispatches on the
 * clicked view's id.
 */
public class PostSofaActivity extends SherlockActivity implements OnClickListener{

    /**
     * Row for the first option; onClick has no case for its id. Its image is set to yes in
     * initView, and postUser always sends acceptGuests as true.
     */
    RelativeLayout  mRelativeLayout1; //沙发客 选项的辨别
    /**
     * Each image shows the yes or no state of the same-numbered flag, and is updated together with
     * that flag. mImageView1 is only ever set to yes.
     */
    ImageView mImageView1, mImageView2, mImageView3,mImageView4, mImageView5
    , mImageView6, mImageView7;
    /**
     * Rows 2 to 7 each open a yes/no dialog for the same-numbered flag and image, and row 8 opens
     * the guest-count picker.
     */
    RelativeLayout  mRelativeLayout2,mRelativeLayout3,mRelativeLayout4,mRelativeLayout5,mRelativeLayout6,mRelativeLayout7,mRelativeLayout8;

    /**
     * Text shown in mTextView when the stored maximum guest count is -1. postUser turns it back
     * into -1 by comparing text, so the picker and initView must use this exact string.
     */
    String mFivetop;
    /**
     * Each flag holds what postUser sends for one option: button2 laundry, 3 warm shower, 4
     * storage, 5 couch, 6 camping, 7 beds. initView loads them from the stored profile, and the
     * yes/no dialogs in onClick change them.
     */
    public  Boolean button1 =true, button2 = true, button3 = true, button4 = true, button5 = true, button6 = true
            , button7 = true,button; //按钮的点击判断
    /**
     * Holds the guest count as digits or as mFivetop; postUser parses this text, so it is the only
     * copy of the chosen count.
     */
    TextView mTextView; //显示沙发客接待人数
    /**
     * Start as the stored profile coordinates and are replaced by a map result; postUser writes
     * whatever they hold when posting.
     */
    double mLatitude, mLongitude; //显示地址
    /**
     * City code from the profile or from the latest map result, sent unchanged by postUser.
     */
    String mCitycode;
    /**
     * Dialog views are re-inflated and these fields overwritten each time a yes/no dialog opens;
     * the listeners act on the local dialog, not on these fields.
     */
    View view;
    EditText mAdress, mRemarks;
    LinearLayout linearLayout;
    RelativeLayout relativeLayout1,relativeLayout2;
    /**
     * Current user as loaded by initView; postUser fetches the current user again rather than
     * using this field.
     */
    WTUser mAVuser;
    /**
     * Last point returned by the map screen, from which mLatitude and mLongitude are copied.
     */
    LatLonPoint mLatLonPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sofa_consultation);
        // Registration lets onEvent receive MessageEvent posts; it is undone in onDestroy.
        EventBus.getDefault().register(this);


        // Loaded before initView, which displays it when the stored guest count is -1.
        mFivetop = getResources().getString(R.string.five_top);

        mAdress = (EditText) findViewById(R.id.talk_adress);
        mRemarks = (EditText) findViewById(R.id.talk_consultation_remarks);

        getSupportActionBar().setTitle(R.string.post_sofa);
        mTextView = (TextView) findViewById(R.id.talk_dialog_textview);
        // 实例化选项的Id
        mRelativeLayout1 = (RelativeLayout) findViewById(R.id.talk_consultation_relat1);
        mRelativeLayout2 = (RelativeLayout) findViewById(R.id.talk_consultation_relat2);
        mRelativeLayout3 = (RelativeLayout) findViewById(R.id.talk_consultation_relat3);
        mRelativeLayout4 = (RelativeLayout) findViewById(R.id.talk_consultation_relat4);
        mRelativeLayout5 = (RelativeLayout) findViewById(R.id.talk_consultation_relat5);
        mRelativeLayout6 = (RelativeLayout) findViewById(R.id.talk_consultation_relat6);
        mRelativeLayout7 = (RelativeLayout) findViewById(R.id.talk_consultation_relat7);
        mRelativeLayout8 = (RelativeLayout) findViewById(R.id.talk_consultation_relat8);
        //设置可点击事件
        mRelativeLayout1.setOnClickListener(this);
        mRelativeLayout2.setOnClickListener(this);
        mRelativeLayout3.setOnClickListener(this);
        mRelativeLayout4.setOnClickListener(this);
        mRelativeLayout5.setOnClickListener(this);
        mRelativeLayout6.setOnClickListener(this);
        mRelativeLayout7.setOnClickListener(this);
        mRelativeLayout8.setOnClickListener(this);

        mImageView1 = (ImageView) findViewById(R.id.talk_image1);
        mImageView2 = (ImageView) findViewById(R.id.talk_image2);
        mImageView3 = (ImageView) findViewById(R.id.talk_image3);
        mImageView4 = (ImageView) findViewById(R.id.talk_image4);
        mImageView5 = (ImageView) findViewById(R.id.talk_image5);
        mImageView6 = (ImageView) findViewById(R.id.talk_image6);
        mImageView7 = (ImageView) findViewById(R.id.talk_image7);

        // TYPE_NULL means the field does not ask for typed input; its text is filled by initView,
        // the map result or onEvent, and a click opens the map instead.
        mAdress.setInputType(InputType.TYPE_NULL);


        // Must run after every view above is found, because it writes straight into them.
        initView();
        //点击跳转至查看地址
        mAdress.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the stored profile location to the map screen, not mLatitude and
                // mLongitude, so a point picked earlier on this screen is not passed back in.
                // Request code 0 is not checked in onActivityResult.
                WTUser mAVUser = AVUser.getCurrentUser(WTUser.class);
                Intent intent = new Intent(PostSofaActivity.this, MapSearchActivity.class);
                intent.putExtra("latitude", mAVUser.getLatitude());
                intent.putExtra("longitude", mAVUser.getLongitude());
                intent.putExtra("description", mAVUser.getLocationDescription());
                startActivityForResult(intent, 0);
            }
        });
    }


    /**
     * Copies the stored profile into the screen and the flags. Each Boolean option is written to
     * its flag, so an option the user never touches is posted back unchanged, and its image is set
     * to yes or no to match.
     */
    private void initView() {
        mAVuser = AVUser.getCurrentUser(WTUser.class);
        mAVuser.getAcceptGuests();
        // Image 1 is set to yes without reading any stored value.
        mImageView1.setBackgroundResource(R.drawable.yes);
        //洗衣机
        Boolean mLaundary = mAVuser.getLaundary();
        button2 = mLaundary;
        if (mLaundary) {
            mImageView2.setBackgroundResource(R.drawable.yes);
        } else {
            mImageView2.setBackgroundResource(R.drawable.no);
        }
        Boolean mWarmShower = mAVuser.getWarmShower();
        button3 = mWarmShower;
        if (mWarmShower) {
            mImageView3.setBackgroundResource(R.drawable.yes);
        } else {
            mImageView3.setBackgroundResource(R.drawable.no);
        }
        Boolean mStorage = mAVuser.getStorage();
        button4 = mStorage;
        if (mStorage) {
            mImageView4.setBackgroundResource(R.drawable.yes);
        } else {
            mImageView4.setBackgroundResource(R.drawable.no);
        }
        // A stored -1 is shown as mFivetop and any other number as its digits, so 3 shows "3" and
        // postUser later parses it back to 3.
        int mMaxGuests = mAVuser.getMaxGuests();
        if (mMaxGuests == -1) {
            mTextView.setText(mFivetop);
        } else {
            mTextView.setText(mMaxGuests + "");
        }

        Boolean mCouch = mAVuser.getCouch();
        button5 = mCouch;
        if (mCouch) {
            mImageView5.setBackgroundResource(R.drawable.yes);
        } else {
            mImageView5.setBackgroundResource(R.drawable.no);
        }
        Boolean mCamping = mAVuser.getCamping();
        button6 = mCamping;
        if (mCamping) {
            mImageView6.setBackgroundResource(R.drawable.yes);
        } else {
            mImageView6.setBackgroundResource(R.drawable.no);
        }

        Boolean mBeds = mAVuser.getBeds();
        button7 = mBeds;
        if (mBeds) {
            mImageView7.setBackgroundResource(R.drawable.yes);
        } else {
            mImageView7.setBackgroundResource(R.drawable.no);
        }

        // Remark and address text are pre-filled so that posting without edits sends back the same
        // values.
        String mhostRemark = mAVuser.getHostRemark();
        mRemarks.setText(mhostRemark);

        String mLocationDescription = mAVuser.getLocationDescription();
        mAdress.setText(mLocationDescription);

        // Kept so postUser resends the stored location unless a map result replaces it.
        mLatitude = mAVuser.getLatitude();
        mLongitude = mAVuser.getLongitude();
        mCitycode = mAVuser.getCityCode();
    }
    //address返回设置
    public void onEvent(MessageEvent event) {
        String msg = event.message;
        mAdress.setText(msg);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the post_status item handled below.
        getSupportMenuInflater().inflate(R.menu.menu_poststatus, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.post_status:
                // finish runs as soon as postUser returns, both after starting a save and after
                // only showing the missing-address toast. The save completes in the background and
                // its toast shows after the screen has closed.
                postUser();
                finish();
                break;
            case android.R.id.home:
                // The home button closes the screen without saving any edits.
                finish();
                break;
            default:break;
        }
        return true;
    }
    //上传用户数据
    private void postUser() {
            if (mAdress.getText().length() != 0) {
                WTUser user = AVUser.getCurrentUser(WTUser.class);
                user.setAcceptGuests(true);

                user.setLaundary(button2);
                user.setWarmShower(button3);
                user.setStorage(button4);

                // Reverses initView's mapping: mFivetop becomes -1, and any other text is parsed,
                // so "4" becomes 4. The text only comes from initView or the picker items, so it
                // is digits or mFivetop.
                if (mTextView.getText().toString().equals(mFivetop)) {
                    user.setMaxGuests(-1);
                } else {
                    int mget = Integer.parseInt(mTextView.getText().toString());
                    user.setMaxGuests(mget);
                }

                user.setCouch(button5);
                user.setCamping(button6);
                user.setBeds(button7);

                user.setHostRemark(mRemarks.getText().toString());
                user.setLocationDescription(mAdress.getText().toString());
                user.setLongitude(mLongitude);
                user.setLatitude(mLatitude);
                user.setCityCode(mCitycode);
                // The boolean result is not used; success or failure is reported by the toast in
                // the save callback.
                SaveUser(user);
            } else {
                Toast.makeText(PostSofaActivity.this, R.string.please_choose_address
                        , Toast.LENGTH_SHORT).show();
            }
        }

    /**
     * Starts an asynchronous save and reports its outcome by toast: a null AVException means
     * success. The return value is true as soon as the save is started, before the outcome is
     * known, and is false only for a null user.
     */
    private boolean SaveUser(WTUser newUser) {
        boolean isSuccess = false;
        if (newUser != null) {
            newUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        showSuccessToast();
                    } else {
                        showErrorToast();
                    }
                }
            });
            // Set right after scheduling the save, before done has run, so true means only that a
            // save was started.
            isSuccess = true;
        }
        return isSuccess;
    }

    private void showErrorToast() {
        Toast.makeText(PostSofaActivity.this, R.string.save_failed_text
                , Toast.LENGTH_LONG).show();
    }

    private void showSuccessToast() {
        Toast.makeText(PostSofaActivity.this, R.string.save_success_text
                , Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate so EventBus stops delivering MessageEvent posts
        // to this destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Count picker with the items "1" to "5" plus mFivetop. Index 1, "2", is preselected
        // whatever mTextView shows. Choosing index 5 writes mFivetop, which postUser sends as -1.
        if (v.getId() == R.id.talk_consultation_relat8) {
            final String[] items = new String[] { "1", "2", "3", "4", "5", mFivetop };
            new AlertDialog.Builder(this).setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mTextView.setText(items[which]);
                    dialog.dismiss();
                }
            }).show();
        } else {
            // Rows 2 to 7 follow one pattern: inflate talk_consultation_dialog and show it. Its
            // first inner row means yes and its second means no. Each choice sets the matching
            // flag and image and then dismisses the dialog.
            switch (v.getId()) {
                // Laundry option: button2 and mImageView2.
                case R.id.talk_consultation_relat2: {
                    view = LayoutInflater.from(this).inflate(R.layout.talk_consultation_dialog, null);
                    linearLayout = (LinearLayout) view.findViewById(R.id.talk_dialog_linearlayout);
                    relativeLayout1 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout1);
                    relativeLayout2 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout2);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostSofaActivity.this);
                    builder.setView(linearLayout);
                    builder.create();
                    // show builds and displays the dialog; the reference is kept final so both
                    // listeners can dismiss it.
                    final Dialog dialog = builder.show();
                    relativeLayout1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView2.setBackgroundResource(R.drawable.yes);
                            button2 = true;
                            dialog.dismiss();
                        }
                    });
                    relativeLayout2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView2.setBackgroundResource(R.drawable.no);
                            button2 = false;
                            dialog.dismiss();
                        }
                    });
                }
                    break;

                // Warm shower option: button3 and mImageView3.
                case R.id.talk_consultation_relat3: {
                    view = LayoutInflater.from(PostSofaActivity.this).inflate(R.layout.talk_consultation_dialog, null);
                    linearLayout = (LinearLayout) view.findViewById(R.id.talk_dialog_linearlayout);
                    relativeLayout1 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout1);
                    relativeLayout2 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout2);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostSofaActivity.this);
                    builder.setView(linearLayout);
                    builder.create();
                    final Dialog dialog = builder.show();

                    relativeLayout1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView3.setBackgroundResource(R.drawable.yes);
                            button3 = true;
                            dialog.dismiss();
                        }
                    });
                    relativeLayout2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView3.setBackgroundResource(R.drawable.no);
                            button3 = false;
                            dialog.dismiss();

                        }
                    });
                }
                    break;

                // Storage option: button4 and mImageView4.
                case R.id.talk_consultation_relat4: {
                    view = LayoutInflater.from(PostSofaActivity.this).inflate(R.layout.talk_consultation_dialog, null);
                    linearLayout = (LinearLayout) view.findViewById(R.id.talk_dialog_linearlayout);
                    relativeLayout1 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout1);
                    relativeLayout2 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout2);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostSofaActivity.this);
                    builder.setView(linearLayout);
                    builder.create();
                    final Dialog dialog = builder.show();

                    relativeLayout1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView4.setBackgroundResource(R.drawable.yes);
                            button4 = true;
                            dialog.dismiss();
                        }
                    });
                    relativeLayout2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView4.setBackgroundResource(R.drawable.no);
                            button4 = false;
                            dialog.dismiss();

                        }
                    });
                }
                    break;

                // Couch option: button5 and mImageView5.
                case R.id.talk_consultation_relat5: {
                    view = LayoutInflater.from(PostSofaActivity.this).inflate(R.layout.talk_consultation_dialog, null);
                    linearLayout = (LinearLayout) view.findViewById(R.id.talk_dialog_linearlayout);
                    relativeLayout1 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout1);
                    relativeLayout2 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout2);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostSofaActivity.this);
                    builder.setView(linearLayout);
                    builder.create();
                    final Dialog dialog = builder.show();

                    relativeLayout1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView5.setBackgroundResource(R.drawable.yes);
                            button5 = true;
                            dialog.dismiss();
                        }
                    });
                    relativeLayout2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView5.setBackgroundResource(R.drawable.no);
                            button5 = false;
                            dialog.dismiss();

                        }
                    });
                }
                    break;

                // Camping option: button6 and mImageView6.
                case R.id.talk_consultation_relat6: {
                    view = LayoutInflater.from(PostSofaActivity.this).inflate(R.layout.talk_consultation_dialog, null);
                    linearLayout = (LinearLayout) view.findViewById(R.id.talk_dialog_linearlayout);
                    relativeLayout1 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout1);
                    relativeLayout2 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout2);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostSofaActivity.this);
                    builder.setView(linearLayout);
                    builder.create();
                    final Dialog dialog = builder.show();

                    relativeLayout1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView6.setBackgroundResource(R.drawable.yes);
                            button6 = true;
                            dialog.dismiss();
                        }
                    });
                    relativeLayout2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView6.setBackgroundResource(R.drawable.no);
                            button6 = false;
                            dialog.dismiss();

                        }
                    });
                }
                    break;

                // Beds option: button7 and mImageView7.
                case R.id.talk_consultation_relat7: {
                    view = LayoutInflater.from(PostSofaActivity.this).inflate(R.layout.talk_consultation_dialog, null);
                    linearLayout = (LinearLayout) view.findViewById(R.id.talk_dialog_linearlayout);
                    relativeLayout1 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout1);
                    relativeLayout2 = (RelativeLayout) view.findViewById(R.id.talk_dialog_relatilayout2);
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostSofaActivity.this);
                    builder.setView(linearLayout);
                    builder.create();
                    final Dialog dialog = builder.show();

                    relativeLayout1.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView7.setBackgroundResource(R.drawable.yes);
                            button7 = true;
                            dialog.dismiss();
                        }
                    });
                    relativeLayout2.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mImageView7.setBackgroundResource(R.drawable.no);
                            button7 = false;
                            dialog.dismiss();

                        }
                    });
                }
                    break;
            }
        }
    }
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        // Other result codes, for example when the map screen is left without choosing, leave the
        // address, coordinates and city code as they were.
        switch (resultCode) {

            // The request code is not checked, so this handles any result from the map screen.
            // The extra keys "Adress", "latLonPoint" and "citycode" must match the ones the map
            // screen puts.
            case RESULT_OK:
                String address = data.getStringExtra("Adress");
                mLatLonPoint = data.getParcelableExtra("latLonPoint");
                // These coordinates replace the profile values loaded by initView and are the ones
                // postUser sends.
                mLongitude = mLatLonPoint.getLongitude();
                mLatitude = mLatLonPoint.getLatitude();
                mCitycode = data.getStringExtra("citycode");
                // The address text is set along with the coordinates, so the text and the point
                // sent by postUser come from the same map result.
                mAdress.setText(address);

                break;

        }
    }

}
