/*
 * Moves EPC match filters between a reader and a list, one synchronous message per filter, with
 * packet numbers marking sequence and list end.
 */
package com.gg.reader.api.utils;

import android.util.Log;

import com.gg.reader.api.dal.GClient;
import com.gg.reader.api.protocol.gx.MsgBaseGetMultiMatchRule;
import com.gg.reader.api.protocol.gx.MsgBaseSetMultiMatchRule;
import com.gg.reader.api.protocol.gx.ParamEpcFilter;

import java.util.ArrayList;
import java.util.List;

public class MultiFilterUtils {


    /**
     * Sends each filter with its index as packet number and the last with 0xFFFFFFFE, so a
     * one-filter list sends only that marker; an empty list sends nothing and returns true.
     */
    public static boolean set(GClient client, List<ParamEpcFilter> list) {
        for (long i = 0; i < list.size(); i++) {
            MsgBaseSetMultiMatchRule msg = new MsgBaseSetMultiMatchRule();
            msg.setPacketNumber(i);
            if (i == list.size() - 1) {
                msg.setPacketNumber(0xFFFFFFFEL);
            }
            msg.setFilter(list.get((int) i));
            client.sendSynMsg(msg);
            if (msg.getRtCode() != 0) {
                Log.e("SetMultiMatchRule[" + i + "]", msg.getRtMsg());
                return false;
            }
        }
        return true;
    }


    public static List<ParamEpcFilter> get(GClient client) {

        List<ParamEpcFilter> filterList = new ArrayList<>();
        long num = 0;

        // Requests start at packet 0 and follow the number each reply returns; a reply numbered -2
        // ends the loop and its filter is not added, and a failed reply returns what was gathered
        // so far.
        while (num != -2L) {

            MsgBaseGetMultiMatchRule msg = new MsgBaseGetMultiMatchRule();
            msg.setPacketNumber(num);
            client.sendSynMsg(msg);

            if (msg.getRtCode() != 0) {
                Log.e("GetMultiMatchRule[" + num + "]", msg.getRtCode() + "");
                break;
            }

            num = msg.getPacketNumber();
            if (msg.getPacketNumber() != -2L)
                filterList.add(msg.getFilter());
        }

        return filterList;
    }

    public static boolean clean(GClient client) {
        MsgBaseSetMultiMatchRule msg = new MsgBaseSetMultiMatchRule();
        // Packet number 0xFFFFFFFF with a null filter is the clear request.
        msg.setPacketNumber(0xFFFFFFFFL);
        msg.setFilter(null);
        client.sendSynMsg(msg);
        return msg.getRtCode() == 0;
    }
}
