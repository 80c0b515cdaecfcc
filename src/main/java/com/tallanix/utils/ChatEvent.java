/*
 * Carries a list, an AVUser and an int type as one event object, which GetChatData builds and
 * posts on the EventBus after a user lookup.
 */
package com.tallanix.utils;

import com.avos.avoscloud.AVUser;

import java.util.ArrayList;

public class ChatEvent {
    private ArrayList arrayList;
    private AVUser mUser;
    private int mClasseType;

    public ChatEvent(ArrayList arrayList, AVUser user,int classeType) {
        this.arrayList = arrayList;
        mUser = user;
        this.mClasseType = classeType;
    }

    public ArrayList getArrayList() {
        return arrayList;
    }

    public AVUser getmUser() {return mUser;}

    public int getClasseTyepe() {
        return mClasseType;
    }
}
