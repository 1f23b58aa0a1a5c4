/*
 * Builds the base server URL from a settings item and, for three-label hosts whose last two labels
 * match the listed domain pairs, can replace the host with an address looked up over HTTP.
 * getServerUrlStr normalises scheme, host, port and path, then passes the host to chkUrlDdns,
 * which calls getGzygDDns. That lookup first checks a per-user cache of "address|millis" strings
 * that stay valid for 300 seconds. On a miss it runs DdnsCallable on a single-thread executor,
 * waits for the answer and caches any non-empty result. The singleton instance shares one cache
 * among all callers.
 */
package com.rentevik.furniture;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ServerUrlCls {
    /**
     * Created on the first shareInstance call and reused after that.
     */
    private static ServerUrlCls instance=null;
    /**
     * Maps a user id to "address|millis". ddnsCacheSet writes it and ddnsCacheGet reads it, and
     * whichever cache method runs first creates it.
     */
    private HashMap<String,String> ddnsCache;

    /**
     * Holds the most recent lookup task and is replaced on each cache miss in getGzygDDns.
     */
    FutureTask<String> futureTask;

    public static ServerUrlCls shareInstance(){
        if(instance== null){
            instance=new ServerUrlCls();
        }
        return instance;
    }

    public String getServerUrlStr(){
        // These shorter overloads use CommonInfo.curSettingItem. With files 0 the settings file
        // name is appended.
        return getServerUrlStr(CommonInfo.curSettingItem,0,true);
    }

    public String getServerUrlStr(int files){
        return getServerUrlStr(CommonInfo.curSettingItem,files,true);
    }

    public String getServerUrlStr(int files, boolean enableDDns){
        return getServerUrlStr(CommonInfo.curSettingItem,files,enableDDns);
    }

    public String getServerUrlStr(CommonCls.TSettingItem setItem,int files, boolean enableDDns){
        String url   =setItem.server_url.trim();
        // A port of zero or less falls back to 5188. Port 80 is left out of the built URL.
        int    port  =setItem.server_port<=0?5188:setItem.server_port;
        String path  =setItem.server_path.trim();
        String file  =setItem.server_file.trim();
        String result="";
        // Only server_url is lowercased; path and file keep their case.
        url=url.toLowerCase();
        if(!url.equals("")){
            if(url.endsWith("/"))
                url=url.substring(0,url.length()-1);
            String httpStr="http",tmpUrl="";
            // The string is split only when "://" appears after position 0. Otherwise the scheme
            // stays "http" and the whole string is taken as the host.
            if(url.indexOf("://")>0) {
                String[] s = url.split("://");
                if ((s != null) && (s.length > 1)) {
                    httpStr=s[0];
                    url=s[1];
                }
            }
            if(enableDDns)
                url=chkUrlDdns(url);
            tmpUrl=httpStr+"://"+url+(port==80?"":":"+port);
            // An empty path leaves the result ending in "/".
            result=tmpUrl+(tmpUrl.endsWith("/")?"":"/")+path;
        }
        // With an empty server_url the result is still "", so this yields "/" plus the file name.
        // Any nonzero files value drops the file name and leaves a URL ending in "/".
        result+=(result.endsWith("/")?"":"/")+(files==0?file:"");
        return CommonFunction.string2Utf8(result);
    }

    public String chkUrlDdns(String sourceUrl){
        String url=sourceUrl;
        String[] s = sourceUrl.toLowerCase().replaceFirst("www.","").split("\\.");
        if (s.length == 3 && ((s[1].equals("vendorsoft") || s[1].equals("vendor")) && (s[2].equals("net") || s[2].equals("com")))) {
            String tmpIp=getGzygDDns("www."+s[1]+"."+  s[2],s[0]);
            // An empty lookup result keeps the original host.
            if(!tmpIp.equals(""))
                url=tmpIp;
        }
        return url;
    }

    /// <summary>
    /// 获取动态域名地址
    /// </summary>
    /// <param name="ddnsHost">域名地址</param>
    /// <param name="userId">用户Id</param>
    public String getGzygDDns(String ddnsHost,String userId) {
        String result = "";
        // A cache hit younger than 300 seconds returns with no network call.
        result =ddnsCacheGet(userId);
        if(!result.equals(""))
            return result;
        String serverUrl = "http://"+ddnsHost+"/ddns/handler.ashx?action=GetIP&UserID="+userId;
        DdnsCallable callable=new DdnsCallable(serverUrl);
        futureTask = new FutureTask<String>(callable) {
        };
        // A new executor is created for each uncached lookup and shut down once the task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(futureTask);
        // This blocks the calling thread until the task finishes. Each 300 ms get timeout throws,
        // is printed, and the loop checks isDone again.
        while (true) {
            if(futureTask.isDone()){
                try {
                    // Once isDone is true, get returns at once. This picks up a result that
                    // finished just after a timed wait gave up.
                    String done_=futureTask.get(); // done just after a wait timed out
                    if(done_!=null) result = done_;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }else{
                try {
                    String result_=futureTask.get(300,TimeUnit.MILLISECONDS);
                    if(result_!=null) {
                        result = result_;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        executor.shutdown();
        // An empty result is not stored, because ddnsCacheSet returns early. A failed lookup is
        // therefore retried on the next call.
        ddnsCacheSet(userId,result);
        return result;
    }

    private void ddnsCacheSet(String userId,String ipHost){
        if(userId.equals("")||ipHost.equals(""))
            return;
        String tmpS=ipHost+"|"+String.valueOf(System.currentTimeMillis());
        if(ddnsCache==null){
            ddnsCache=new HashMap<String,String>();
        }
        ddnsCache.put(userId,tmpS);
    }

    private String ddnsCacheGet(String userId){
        if(ddnsCache==null){
            ddnsCache=new HashMap<String,String>();
        }
        String tmpS=ddnsCache.get(userId);
        if((tmpS==null)||tmpS.equals(""))
            return "";
        // Anything other than exactly two parts counts as a cache miss.
        String[] tmpSa=tmpS.split("\\|");
        if(tmpSa.length!=2){
            return "";
        }
        double intervalSeconds=-1;
        try {
            long curTick = System.currentTimeMillis();
            long tmpTick = Long.parseLong(tmpSa[1]);
            // This is integer division. 299,999 ms gives 299 and the entry is still valid; 300,000
            // ms gives 300 and it has expired. A negative interval, from a clock set back, is also
            // a miss.
            intervalSeconds = (curTick - tmpTick) / 1000;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        if(intervalSeconds<0||intervalSeconds>=300){
            return "";
        }
        return tmpSa[0];
    }

    /**
     * Clearing forces the next lookups back to the network.
     */
    public void ddnsCacheClear(){
        if(ddnsCache==null){
            ddnsCache=new HashMap<String,String>();
        }
        ddnsCache.clear();
    }

    /**
     * Returns the "UserIP" field only when the JSON "Result" is 0. A non-200 reply, a parse error
     * or any exception yields "".
     */
    private class DdnsCallable implements Callable<String>{
        String urlStr;
        public DdnsCallable(String urlStr){
            this.urlStr=urlStr;
        }

        @Override
        public String call() throws Exception{
            String result="";
            try {
                String serverUrl = CommonFunction.string2Utf8(urlStr);
                HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() == 200) {
                    InputStream inputStream = connection.getInputStream();
                    String jsonString = CommonFunction.inputStream2String(inputStream);
                    JSONObject jsonObj = new JSONObject(jsonString);
                    int retrunStatus=jsonObj.getInt("Result");
                    if(retrunStatus==0)
                        result =jsonObj.getString("UserIP");
                    // The connection is disconnected only on the 200 path.
                    connection.disconnect(); //断开连接
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    };

}
