/*
 * Fetches the "WxQrcodeMidRegExs" system parameter on a background thread and appends two decoded
 * values from it to the shared CommonInfo.WxQrcodeRegExs list. GetWxQrcodeRegExs checks the
 * loading flag and the network, then starts Common_LoadDataThread with style 100, whose run calls
 * GetWxQrcodeRegExs_Do. Errors are shown as toasts, posted to the UI thread by showToast.
 */
package com.rentevik.furniture;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class sysParameters {
    private Activity mContext;
    /**
     * Set and cleared inside the worker's run, so calls made during a fetch return early.
     */
    private boolean Common_GetParameters_Loadding=false;

    public sysParameters(Activity mContext) {
        this.mContext=mContext;
    }

    public void GetWxQrcodeRegExs(){
        if(Common_GetParameters_Loadding)
            return;
        if (!CommonFunction.checkNetwork(mContext)) {
            Toast.makeText(mContext, R.string.invalidnetwork, Toast.LENGTH_SHORT).show();
            return;
        }
        try	{
            Common_LoadDataThread th_Common=new Common_LoadDataThread();
            th_Common.th_Style=100;
            th_Common.start();
        }catch (Exception exp){
            exp.printStackTrace();
        }
    }

    private void GetWxQrcodeRegExs_Do(){
        try {
            CommonCls.TOuter r = DataFunction.GetSysParameters("WxQrcodeMidRegExs");
            // A failed call or an empty payload toasts ErrorInfo and stops.
            if (r.r==false||r.s.equals("")) {
                showToast(r.ErrorInfo);
                return;
            }
            // A status code of 0 means the payload is used; any other code toasts the status and
            // message.
            if(r.r==true&&r.i==0)
            {
                JSONArray jsonArray = new JSONArray(r.s);
                if(jsonArray.length()>0)
                {
                    // Only the first array element is read. Value1 and Value2 are Base64-decoded
                    // and added only when Flag is 0; other flags add nothing.
                    JSONObject jsonObject=jsonArray.getJSONObject(0);
                    String tmpS1=jsonObject.getString("Value1");
                    String tmpS2=jsonObject.getString("Value2");
                    int tmpFlag=jsonObject.getInt("Flag");
                    if(tmpFlag==0) {
                        tmpS1=CommonFunction.base64DeCode(tmpS1);
                        tmpS2=CommonFunction.base64DeCode(tmpS2);
                        CommonInfo.WxQrcodeRegExs.add(tmpS1);
                        CommonInfo.WxQrcodeRegExs.add(tmpS2);
                    }
                }
            }
            else
            {
                showToast("GetWxQrcodeRegExs" + " status:" + r.i + " message:" + r.ErrorInfo);
            }
        }catch (Exception exp){
            // Any JSON or decoding exception is reported through its message.
            showToast(exp.getMessage());
        }
    }

    // Runs on the worker thread, so the toast is shown on the UI thread.
    private void showToast(final String text){
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected class Common_LoadDataThread extends Thread {
        public int th_Style;
        public int th_IntArg1;
        public String th_StrArg1;
        public void run() {
            switch (th_Style) {
                case 100:
                    Common_GetParameters_Loadding=true;
                    try {
                        GetWxQrcodeRegExs_Do();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    } finally {
                        Common_GetParameters_Loadding=false;
                    }
                    break;
            }
        }
    }
}
