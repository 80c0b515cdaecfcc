/*
 * Wraps one raw ArrayList so it can travel as a single event object.
 */
package com.tallanix.utils;

import java.util.ArrayList;

public class ChatMsgEvent {
    private ArrayList arrayList;

    public ChatMsgEvent(ArrayList arrayList) {
        this.arrayList = arrayList;
    }

    public ArrayList getArrayList() {
        return arrayList;
    }
}
