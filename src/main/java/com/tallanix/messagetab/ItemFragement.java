package com.tallanix.messagetab;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * 消息页 MessageTab 中每个标签页的基类
 */
public abstract class ItemFragement extends SherlockListFragment {
}
