/*
 * Full-width popup with one text field that turns the entered text into a MessageEvent posted on
 * the default EventBus. The constructor stores the target object id, reply flag and nickname, then
 * init inflates the layout and wires two handlers. The button click and any keyboard editor action
 * each build the same event from the current text and those stored fields, post it and dismiss the
 * popup. showAtLocation shows the popup and then asks for the soft keyboard after a delay.
 */
package com.tallanix.chat.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tallanix.R;
import com.tallanix.discoveractivity.MessageEvent;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class RespondPopupWnd extends PopupWindow{
    private EditText editText;
    private Button button;
    private String message;
    private Context context;
	private String mObjId;
	private String mNickname;
	private boolean mIsReply;
	
	public RespondPopupWnd(Context context, String objId, boolean isReply, String nickname){
		this.context = context;
		mObjId = objId;
		mIsReply = isReply;
		mNickname = nickname;
		init(context);
	}
	
	/**
	 * Runs once from the constructor; editText, set here, is used by both handlers and by
	 * showAtLocation's delayed keyboard request.
	 */
	private void init(Context context){
		LayoutInflater inflater = LayoutInflater.from(context);  
		//获取浮动窗口视图所在布局  
		View menuView = inflater.inflate(R.layout.dianping_layout, null);  
		editText = (EditText) menuView.findViewById(R.id.dianping_edit);
		button = (Button) menuView.findViewById(R.id.dianping_button);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read at click time, so empty input is posted as an empty string
				// rather than skipped.
				message = editText.getText().toString();
				MessageEvent me = new MessageEvent();
				me.mIsReply = mIsReply;
				me.mObjId = mObjId;
				me.message = message;
				me.mNickname = mNickname;
				EventBus.getDefault().post(me);
				dismiss();
			}

		});
		
		editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//点击回车时
				message = editText.getText().toString();
				// Same event fields as the button handler, so any change to the event must be made
				// in both places; the handler runs for every editor action, not only Enter.
				MessageEvent me = new MessageEvent();
				me.mIsReply = mIsReply;
				me.mObjId = mObjId;
				me.message = message;
				me.mNickname = mNickname;
				EventBus.getDefault().post(me);
				dismiss();
				// Returning false marks the action as not consumed, so the editor's default
				// handling still runs after the popup is dismissed.
				return false;
			}
		});
		
		//设置弹出窗口布局
		setContentView(menuView);
		//设置窗口渐变出入动画
		setAnimationStyle(R.style.AnimButton);
		//设置窗口弹出大小
		setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		//设置焦点为真,就会拦截事件
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x80000000);
		//设置灰色半透明背景
		setBackgroundDrawable(dw);
		//设置软键盘可调整
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		//设置触摸事件
		setTouchable(true);
	}
	
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		// The keyboard is requested 200 ms after the popup is shown. Each call makes a new Timer,
		// and the task runs once on that timer's thread, not the UI thread, then ends that thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 会弹出输入键盘
				InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
				timer.cancel();
			}
		}, 200);
	}
}
