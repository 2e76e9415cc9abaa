/*
 * Keeps a process-wide list of event names that have already been reported, stored in PnSP under
 * one key as a JSON string array so that it survives restarts. The lazily created singleton reads
 * and parses that string once, in its constructor. trackedEvent checks a name against the list and
 * records it if it is new, writing the whole list back each time. clearTrackedList empties both
 * the in-memory list and the stored string. Names containing "dup" are never recorded, so they
 * count as unreported on every call.
 */
package com.pn.sdk.thirdHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pn.sdk.utils.PnLog;
import com.pn.sdk.utils.PnSP;

import java.util.ArrayList;
import java.util.List;

/**
 * pn event tools
 * track event or remove track event
 */
public class PnEventHelper {

    private static final String TAG = "PnSDK EventHelper";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile PnEventHelper instance=null;
    /**
     * 已统计过的事件key，存放在SP,目前的格式是字符串保存
     */
    private String EVENT_TRACKED = "envent_tracked";
    /**
     * 已统计过的事件列表，值跟EVENT_TRACKED一致，对List对象
     */
    private List trackedEnventList;

    private PnEventHelper(){
        PnLog.v(TAG,"**--EventHelper()--**");
        String logHead = "EventHelper()>> ";
        // The stored value defaults to "" when nothing has been saved yet.
        String trackedEnvent = (String) PnSP.get(EVENT_TRACKED,"");
        PnLog.d(TAG,logHead+"SP getTrackedEnvent: "+trackedEnvent);
        try {
            Gson gson = new Gson();
            // A parse exception is caught, and a null or empty result is handled the same way: the
            // check below replaces it with a new empty ArrayList.
            trackedEnventList = gson.fromJson(trackedEnvent, new TypeToken<List<String>>() {
            }.getType());
        }catch (Exception e){
            e.printStackTrace();
            PnLog.e(TAG,"保存已统计事件的json串转换成List时发生异常！");
        }
        if (trackedEnventList!=null && trackedEnventList.size() >0){
            PnLog.d(TAG,logHead+"SP getTrackedEnventList size "+trackedEnventList.size());
        }else{
            trackedEnventList = new ArrayList<>();
            PnLog.d(TAG,logHead+"SP trackedEnventList is null , 实例化trackedEnventList ");
        }
    }

    public static PnEventHelper getInstance(){
        PnLog.v(TAG,"EventHelper getInstance");
        if(instance==null){
            //EventHelper加上同步锁
            synchronized (PnEventHelper.class){
                // The second check inside the lock stops two threads that both passed the first
                // check from each building an instance.
                if(instance==null){
                    instance = new PnEventHelper();
                }
            }
        }
        return instance;
    }

    /** 事件统计辅助方法:判断事件是是否已上报过
     *  已上报true,未统计false(同时把事件保存到SP和trackedEnventList)
     * @param eventName 事件名
     * @return
     */
    @SuppressWarnings("unchecked")
    public boolean trackedEvent(String eventName) {
        PnLog.v(TAG,"**--check hasTrack()--**");
        // For example, "level_dup_3" returns false on every call and is never added, so the caller
        // treats it as not yet tracked each time. An empty name skips this branch and is tracked
        // like any other name.
        if(!eventName.isEmpty() && eventName.contains("dup")) {
            PnLog.d(TAG,"eventName contains dup , return false");
            return false;
        }else if(trackedEnventList != null
                && trackedEnventList.indexOf(eventName) != -1) {
            PnLog.d(TAG, "已统计，取消执行跟踪事件：" + eventName);
            return true;
        }else{
            PnLog.d(TAG,"trackedEnventList add eventName: "+eventName);
            // The list is null after clearTrackedList, so it is recreated here on the first new
            // event.
            if (trackedEnventList == null) {
                trackedEnventList = new ArrayList<>();
            }
            trackedEnventList.add(eventName);
            // The list is saved straight away, so the name counts as tracked even after a restart.
            // For example, ["a"] plus "b" stores ["a","b"].
            saveTrackedEnventToSP();
            return false;
        }
    }

    /**
     * 把trackedEnventList保存到sp (转换成json串保存)
     */
    private void saveTrackedEnventToSP() {
        PnLog.v(TAG,"**--saveTrackedEnventToSP()--**");
        String logHead = "saveTrackedEnventToSP()>> ";
        // An empty list is never written here; clearTrackedList empties the stored string itself.
        if(trackedEnventList == null || trackedEnventList.size() == 0){
            PnLog.d(TAG,logHead+"trackedEnventList is null, return");
            return;
        }
        // If toJson throws, this "" is what gets written to SP below.
        String trakedEventStr= "";
        Object trakedEventObj = null;
        try {
            Gson gson = new Gson();
            trakedEventObj = gson.toJson(trackedEnventList);
        } catch (Exception e1) {
            e1.printStackTrace();
            PnLog.e(TAG,"保存已统计事件的List对象转换成json串时发生异常");
        }
        try {
            if (trakedEventObj != null) {
                trakedEventStr = trakedEventObj.toString();
                PnLog.d(TAG,logHead+"trakedEventStr: "+trakedEventStr);
            }else{
                PnLog.d(TAG,logHead+"trakedEventList to Object faild! ");
            }
        }catch (Exception e2)  {
            PnLog.d(TAG,logHead+"trakedEventList to String faild! ");
        }
        PnLog.i(TAG,logHead+"sp save trackedEventStr: "+trakedEventStr);
        PnSP.put(EVENT_TRACKED,trakedEventStr);

    }

    /**
     * 清空跟踪的事件
     */
    public void clearTrackedList() {
        PnLog.v(TAG,"**--clearTrackedList()--**");
        // Clears memory and SP, so the cleared events do not come back after a restart.
        if(trackedEnventList != null && trackedEnventList.size() >0) {
            PnLog.d(TAG,"clearTrackedList()");
            trackedEnventList.clear();
            trackedEnventList = null;
            PnSP.put(EVENT_TRACKED,"");
        }
    }
}
