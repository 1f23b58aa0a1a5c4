/*
 * Collects operation log entries as JSON object strings in an in-memory list and uploads them in
 * batches on a background thread. Sys_SetBasSysLog prefixes the content according to the flag
 * code. addToLoger encodes the entry and skips exact duplicates. logCacheFlash joins the list into
 * a JSON array, sends it through Sys_SetBasSysLogAsBatch and empties the list. With nothing
 * cached, it sends a flag-2 entry with empty content at most once every 10 seconds.
 */
package com.rentevik.furniture;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class systemLoger {
    static systemLoger myinstance;

    public static systemLoger shareInstance(){
        if(myinstance== null){
            myinstance =new systemLoger();
        }
        return myinstance;
    }

    public void Sys_SetBasSysLog(int sFlag,String sContent){
        ///2：日志上传-非操作日志;10：打开窗口;20：修改数据（保存）;30：删除数据;40：关闭窗口;
        String sTmpContent=sContent;
        // Flags 10, 20, 30 and 40 wrap the content in brackets after a verb. Any other flag, such
        // as 2, passes the content unchanged.
        switch (sFlag){
            case 10:
                sTmpContent="打开["+sContent+"]"; break;
            case 20:
                sTmpContent="修改["+sContent+"]"; break;
            case 30:
                sTmpContent="删除["+sContent+"]"; break;
            case 40:
                sTmpContent="关闭["+sContent+"]"; break;
        }
        addToLoger(sFlag,sTmpContent);
    }

    ArrayList<String> logCache=new ArrayList<> ();
    /**
     * Time in millis of the last batch sent. Because it starts at 0, the first empty flush sends
     * the flag-2 entry.
     */
    long lastFlashTime=0;

    public void addToLoger(int sFlag,String sContent){
        // The flag is written as a string and the content is escaped by JSONObject.quote. For
        // example, flag 10 with "Orders" gives {"sFlag":"10","sContent":"打开[Orders]"}. An
        // identical string is not added again until the cache is cleared.
        String json="{\"sFlag\":\""+sFlag+"\",\"sContent\":"+JSONObject.quote(sContent)+"}";
        if(logCache.contains(json))
            return;
        logCache.add(json);
    }

    public void logCacheClear(){
        logCache.clear();
    }

    public void logCacheFlash(){
        String json="";
        for(int i=0;i<logCache.size();i++){
            if(i==0) {
                json=logCache.get(i);
            }else{
                json+=","+logCache.get(i);
            }
        }
        if(json.equals(""))
        {
            if(System.currentTimeMillis()-lastFlashTime>10000){
                json="{\"sFlag\":\"2\",\"sContent\":\"\"}";
            }
        }
        if(json.equals(""))
            return;
        // Two cached entries A and B become "[A,B]".
        json="["+json+"]";
        Sys_SetBasSysLogAsBatch(json);
        // The cache is cleared as soon as the thread starts, whatever the upload result.
        logCache.clear();
        lastFlashTime=System.currentTimeMillis();
    }

    public void Sys_SetBasSysLogAsBatch(String json){
        new SetLogThread(json).start();
    }
    class SetLogThread extends Thread {
        String ContentJson="";
        SetLogThread(String ps_json){
            ContentJson=ps_json;
        }
        public void run() {
            try {
                // The result is only logged; a failed upload is not retried.
                CommonCls.TOuter r = DataFunction.M_SetBasSysLog(ContentJson);
                Log.i("BackgroundService","SetLogThread."+r.ErrorInfo);
            }catch (Exception exp){
                exp.printStackTrace();
            }
        }
    };
}
