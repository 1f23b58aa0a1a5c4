/*
 * Wraps the remote calls the app makes, returning each answer as a CommonCls.TOuter instead of
 * throwing. Most methods build a SOAP 1.1 request in CommonInfo.NAMESPACE, add Token plus
 * credentials, send it with ksoap2 to CommonInfo.server_fullurl and copy the reply into the
 * TOuter. Three methods instead send an HTTP GET to a handler under CommonInfo.EMWEBSITE and read
 * JSON back. All of them read shared static state from CommonInfo: the server URL, the token and
 * the logged-in userInfo. Some methods call RefreshServerFullUrl first, while the print and
 * material calls use whatever URL was last set.
 */
package com.rentevik.furniture;

import android.content.Context;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Stateless holder of static methods. Each call is a synchronous network round trip, so on Android
 * it must run off the main thread; otherwise the platform's exception is caught and lands in the
 * result like any other failure.
 */
public class DataFunction {

    /**
     * Returns the service's raw answer text on success, or the localized test-failed string plus
     * the exception message. A null message becomes the text "null" through string concatenation.
     */
    public static String ConnectionTest(Context context) {
        String Result = "";

        try {
            // Refreshing before the transport is built makes a changed server setting take effect
            // for this call.
            CommonInfo.RefreshServerFullUrl();

            String SOAP_ACTION = CommonInfo.NAMESPACE + "/ConnectionTest";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "ConnectionTest");
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            // dotNet mode makes ksoap2 encode the request the way an ASP.NET web service expects;
            // every SOAP method here sets it.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.call(SOAP_ACTION, envelope);

            // getResponse yields the first value of the response body, turned into text here.
            Result = envelope.getResponse().toString();
        } catch (Exception ex) {
            // The context is only read on this failure path, to build the localized message.
            Result = context.getString(R.string.login_testfaild) + " " + ex.getMessage();
        }

        return Result;

    }

    /**
     * 登录
     */
    public static CommonCls.TOuter M_Login(String User, String Password, String DataBase, int TopGroupID, String LoginCode) {
        // The TOuter starts with its defaults, so r stays false unless a response body arrives.
        // The M_LoginResult string goes back unparsed in s.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        try {
            CommonInfo.RefreshServerFullUrl();

            String SOAP_ACTION = CommonInfo.NAMESPACE + "/M_Login";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "M_Login");
            // The token is sent even on the login call itself, before userInfo holds any
            // credentials.
            soapObject.addProperty("Token", CommonInfo.getToken());
            soapObject.addProperty("UserID", User);
            soapObject.addProperty("Pwd", Password);
            soapObject.addProperty("DataBaseName", DataBase);
            soapObject.addProperty("TopGroupID", TopGroupID);
            soapObject.addProperty("ClientInfo", LoginCode);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.call(SOAP_ACTION, envelope);

            // If bodyIn is not a SoapObject, the cast throws and the failure is reported through
            // ErrorInfo.
            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                // r is set before the result property is read, so an exception on the next line
                // leaves r true with ErrorInfo holding the exception text.
                Result.r = true;

                Result.s = response.getPropertyAsString("M_LoginResult");
            }

        } catch (Exception ex) {
            Result.ErrorInfo = ex.getMessage();
        }
        return Result;
    }

    /**
     * 注销
     */
    public static CommonCls.TOuter M_Logout(String UserID, String Pwd, String DataBaseName, String ClientInfo) {
        // Same flow as M_Login, but the credentials come from the arguments rather than from
        // CommonInfo.userInfo, and the M_LogoutResult string is returned unparsed in s.
        CommonCls.TOuter Result = new CommonCls.TOuter();
        try {
            CommonInfo.RefreshServerFullUrl();

            String SOAP_ACTION = CommonInfo.NAMESPACE + "/M_Logout";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "M_Logout");
            soapObject.addProperty("Token", CommonInfo.getToken());
            soapObject.addProperty("UserID", UserID);
            soapObject.addProperty("Pwd", Pwd);
            soapObject.addProperty("DataBaseName", DataBaseName);
            soapObject.addProperty("ClientInfo", ClientInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                Result.r = true;

                Result.s = response.getPropertyAsString("M_LogoutResult");

            }

        } catch (Exception ex) {
            Result.ErrorInfo = ex.getMessage();
        }
        return Result;
    }

    public static CommonCls.TOuter M_SetBasSysLog(String sContentJson) {
        // Passing 0 means a plain log entry also triggers the login-time check in the overload
        // below.
        return M_SetBasSysLog(sContentJson, 0);
    }

    /**
     * 写入系统日志; SYIsJobLog 为0时同时触发登录记时
     */
    public static CommonCls.TOuter M_SetBasSysLog(String sContentJson, Integer SYIsJobLog) {
        // When no user is logged in, this returns the default TOuter (r false) without touching
        // the network.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        if (!CommonInfo.userIsLogined())
            return Result;

        // SYIsJobLog is unboxed here, outside the try, so a null value throws to the caller. With
        // 0, a live main activity and logined == 1, the login-time check runs before the log is
        // sent. Passing any other value, such as 1, sends only the log.
        if (SYIsJobLog == 0 && CommonInfo.activity_Main != null && CommonInfo.userInfo.logined == 1) {
            CommonInfo.activity_Main.doLoginTimeCheck();//登录记时
        }

        try {
            CommonInfo.RefreshServerFullUrl();

            String SOAP_ACTION = CommonInfo.NAMESPACE + "/M_SetBasSysLog";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "M_SetBasSysLog");
            soapObject.addProperty("Token", CommonInfo.getToken());
            // The credentials and client style come from the shared userInfo, not from the
            // arguments.
            soapObject.addProperty("UserID", CommonInfo.userInfo.userId);
            soapObject.addProperty("Pwd", CommonInfo.userInfo.userPwd);
            soapObject.addProperty("DataBaseName", CommonInfo.userInfo.dataBase);
            soapObject.addProperty("ClientStyle", CommonInfo.userInfo.clientStyle);
            soapObject.addProperty("sContentJson", sContentJson);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.debug = false;//不输出调试日志
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                Result.r = true;
                // The log result string is returned as is, without JSON parsing.
                Result.s = response.getPropertyAsString("M_SetBasSysLogResult");
            }


        } catch (Exception ex) {
            Result.ErrorInfo = ex.getMessage();
        }

        return Result;
    }

    public static CommonCls.TOuter M_GetDBImage(int MainCode, String PFID, int ItemIndex, int ThumbnailFlag, int ImgPathLevel) {
        // The reply is a JSON container: status goes into i, returnobj into s and message into
        // ErrorInfo.
        CommonCls.TOuter Result = new CommonCls.TOuter();
        try {
            CommonInfo.RefreshServerFullUrl();

            String SOAP_ACTION = CommonInfo.NAMESPACE + "/M_GetDBImage";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "M_GetDBImage");
            soapObject.addProperty("Token", CommonInfo.getToken());
            soapObject.addProperty("UserID", CommonInfo.userInfo.userId);
            soapObject.addProperty("Pwd", CommonInfo.userInfo.userPwd);
            soapObject.addProperty("DataBaseName", CommonInfo.userInfo.dataBase);
            soapObject.addProperty("MainCode", MainCode);
            // The argument names differ from the wire names: PFID is sent as SubCode,
            // ThumbnailFlag as Thumbnail and ImgPathLevel as PathLevel.
            soapObject.addProperty("SubCode", PFID);
            soapObject.addProperty("ItemIndex", ItemIndex);
            soapObject.addProperty("Thumbnail", ThumbnailFlag);
            soapObject.addProperty("PathLevel", ImgPathLevel);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                Result.r = true;

                // getInt and getString throw JSONException when a key is missing or has the wrong
                // type. Because the fields are filled in order, a missing returnobj leaves i set,
                // s unchanged and ErrorInfo replaced by the exception message.
                JSONObject ContainerRet = new JSONObject(response.getPropertyAsString("M_GetDBImageResult"));
                Result.i = ContainerRet.getInt("status");
                Result.s = ContainerRet.getString("returnobj");
                Result.ErrorInfo = ContainerRet.getString("message");
            }
        } catch (Exception ex) {
            Result.ErrorInfo = ex.getMessage();
        }
        return Result;
    }

    /**
     * 打印次数累加1
     */
    public static CommonCls.TOuter M_AddPrintNumber(int MainCode, String BillNo) {
        // This guard only checks userId, not userIsLogined. An empty or null userId returns the
        // default TOuter with no request sent.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        if ((CommonInfo.userInfo.userId == null) || (CommonInfo.userInfo.userId.equals("")))
            return Result;

        try {
            // No RefreshServerFullUrl here, so the request goes to the URL set by an earlier call.
            String SOAP_ACTION = CommonInfo.NAMESPACE + "/M_AddPrintNumber";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "M_AddPrintNumber");
            soapObject.addProperty("Token", CommonInfo.getToken());
            soapObject.addProperty("UserID", CommonInfo.userInfo.userId);
            soapObject.addProperty("Pwd", CommonInfo.userInfo.userPwd);
            soapObject.addProperty("DataBaseName", CommonInfo.userInfo.dataBase);
            soapObject.addProperty("MainCode", MainCode);
            soapObject.addProperty("BillNo", BillNo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                Result.r = true;

                JSONObject ContainerRet = new JSONObject(response.getPropertyAsString("M_AddPrintNumberResult"));
                Result.i = ContainerRet.getInt("status");
                Result.s = ContainerRet.getString("returnobj");
                Result.ErrorInfo = ContainerRet.getString("message");
            }

        } catch (Exception ex) {
            // The exception text is appended to the current ErrorInfo rather than replacing it,
            // unlike the login, log and image calls.
            Result.ErrorInfo += ex.getMessage();
        }
        return Result;
    }

    /**
     * 获取打印状态
     *
     * @return Result.i2 为返回数据中的 PrnFlag
     */
    public static CommonCls.TOuter M_GetPrintNumber(int MainCode, String BillNo) {
        // Same request as M_AddPrintNumber against M_GetPrintNumber, with a second parse step that
        // reads PrnFlag from inside returnobj.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        if ((CommonInfo.userInfo.userId == null) || (CommonInfo.userInfo.userId.equals("")))
            return Result;

        try {
            String SOAP_ACTION = CommonInfo.NAMESPACE + "/M_GetPrintNumber";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "M_GetPrintNumber");
            soapObject.addProperty("Token", CommonInfo.getToken());
            soapObject.addProperty("UserID", CommonInfo.userInfo.userId);
            soapObject.addProperty("Pwd", CommonInfo.userInfo.userPwd);
            soapObject.addProperty("DataBaseName", CommonInfo.userInfo.dataBase);
            soapObject.addProperty("MainCode", MainCode);
            soapObject.addProperty("BillNo", BillNo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                Result.r = true;

                JSONObject ContainerRet = new JSONObject(response.getPropertyAsString("M_GetPrintNumberResult"));
                Result.i = ContainerRet.getInt("status");
                Result.s = ContainerRet.getString("returnobj");
                Result.ErrorInfo = ContainerRet.getString("message");

                // returnobj must itself be a JSON object string. If it is not, the outer i, s and
                // message are already stored, and the parse error text is appended after the
                // server's message in ErrorInfo.
                JSONObject _returnObjJO = new JSONObject(Result.s);
                Result.i2 = _returnObjJO.getInt("PrnFlag");

            }

        } catch (Exception ex) {
            Result.ErrorInfo += ex.getMessage();
        }
        return Result;
    }

    /**
     * 获取单据打印数据
     */
    public static CommonCls.TOuter M_GetPrintData(int MainCode, String BillNo, int PrtStyle) {
        CommonCls.TOuter Result = new CommonCls.TOuter();

        if ((CommonInfo.userInfo.userId == null) || (CommonInfo.userInfo.userId.equals("")))
            return Result;

        try {
            // The method name differs from the SOAP operation it calls, M_Print_GetOrderData.
            String SOAP_ACTION = CommonInfo.NAMESPACE + "/M_Print_GetOrderData";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "M_Print_GetOrderData");
            soapObject.addProperty("Token", CommonInfo.getToken());
            soapObject.addProperty("UserID", CommonInfo.userInfo.userId);
            soapObject.addProperty("Pwd", CommonInfo.userInfo.userPwd);
            soapObject.addProperty("DataBaseName", CommonInfo.userInfo.dataBase);
            soapObject.addProperty("MainCode", MainCode);
            soapObject.addProperty("BillNo", BillNo);
            soapObject.addProperty("PrtStyle", PrtStyle);
            // These display flags are fixed: all four price kinds are requested and PcxImg is off,
            // so callers cannot change them.
            soapObject.addProperty("ShowConstPrice", true);
            soapObject.addProperty("ShowWholesalePrice", true);
            soapObject.addProperty("ShowSalesPrice", true);
            soapObject.addProperty("ShowPriceB", true);
            soapObject.addProperty("PcxImg", false);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.debug = false;
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                Result.r = true;

                // On success s holds the bill's print data as the server's returnobj string.
                String _tempStr = response.getPropertyAsString("M_Print_GetOrderDataResult");
                JSONObject ContainerRet = new JSONObject(_tempStr);
                Result.i = ContainerRet.getInt("status");
                Result.s = ContainerRet.getString("returnobj");//返回单据明细数据
                Result.ErrorInfo = ContainerRet.getString("message");
            }

        } catch (Exception ex) {
            Result.ErrorInfo += ex.getMessage();
        }
        return Result;
    }

    /**
     * 根据打印格式ID获取打印格式数据
     *
     * @param PrnFmtID 打印格式ID
     */
    public static CommonCls.TOuter M_GetItems_PrintFormat(int PrnFmtID) {
        // Fetches one print format by ID over SOAP, with the same guard, JSON unpacking and
        // appended error text as M_GetPrintData.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        if ((CommonInfo.userInfo.userId == null) || (CommonInfo.userInfo.userId.equals("")))
            return Result;

        try {
            String SOAP_ACTION = CommonInfo.NAMESPACE + "/M_GetItems_PrintFormat";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "M_GetItems_PrintFormat");
            soapObject.addProperty("Token", CommonInfo.getToken());
            soapObject.addProperty("UserID", CommonInfo.userInfo.userId);
            soapObject.addProperty("Pwd", CommonInfo.userInfo.userPwd);
            soapObject.addProperty("DataBaseName", CommonInfo.userInfo.dataBase);
            soapObject.addProperty("PrnFmtID", PrnFmtID);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.debug = false;
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                Result.r = true;

                String _tempStr = response.getPropertyAsString("M_GetItems_PrintFormatResult");
                JSONObject ContainerRet = new JSONObject(_tempStr);
                Result.i = ContainerRet.getInt("status");
                Result.s = ContainerRet.getString("returnobj");
                Result.ErrorInfo = ContainerRet.getString("message");
            }

        } catch (Exception ex) {
            Result.ErrorInfo += ex.getMessage();
        }
        return Result;
    }

    /**
     * 根据条码获取物料资料相关信息
     *
     * @param StringValue 条形码或自编号
     * @param IsChkScan   是否条码检测
     */
    public static CommonCls.TOuter M_GetMaterialInfos(String StringValue, int IsChkScan) {
        // Looks up material details by barcode or code. The parameter names on the wire are
        // camel-cased as stringValue and isChkScan, and they must match the service's names
        // exactly.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        if ((CommonInfo.userInfo.userId == null) || (CommonInfo.userInfo.userId.equals("")))
            return Result;

        try {
            String SOAP_ACTION = CommonInfo.NAMESPACE + "/M_GetMaterialInfos";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "M_GetMaterialInfos");
            soapObject.addProperty("Token", CommonInfo.getToken());
            soapObject.addProperty("UserID", CommonInfo.userInfo.userId);
            soapObject.addProperty("Pwd", CommonInfo.userInfo.userPwd);
            soapObject.addProperty("DataBaseName", CommonInfo.userInfo.dataBase);
            soapObject.addProperty("stringValue", StringValue);
            soapObject.addProperty("isChkScan", IsChkScan);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                Result.r = true;

                JSONObject ContainerRet = new JSONObject(response.getPropertyAsString("M_GetMaterialInfosResult"));
                Result.i = ContainerRet.getInt("status");
                Result.s = ContainerRet.getString("returnobj");
                Result.ErrorInfo = ContainerRet.getString("message");
            }

        } catch (Exception ex) {
            Result.ErrorInfo += ex.getMessage();
        }
        return Result;
    }

    /**
     * 登录记时
     */
    public static CommonCls.TOuter LoginTimeCheck() {
        // There is no login guard, so the stored credentials are sent whatever their state. The
        // result is not JSON: LoginTimeCheckResult is converted to an int with -1 passed as the
        // default, and a separate ErrorInfo property of the response fills ErrorInfo.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        try {
            CommonInfo.RefreshServerFullUrl();

            String SOAP_ACTION = CommonInfo.NAMESPACE + "/LoginTimeCheck";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "LoginTimeCheck");
            soapObject.addProperty("Token", CommonInfo.getToken());
            soapObject.addProperty("UserID", CommonInfo.userInfo.userId);
            soapObject.addProperty("Pwd", CommonInfo.userInfo.userPwd);
            soapObject.addProperty("DataBaseName", CommonInfo.userInfo.dataBase);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);

            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);
            ht.debug = false;//不输出调试日志
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                Result.r = true;
                // If the response lacks either property, r is already true and the catch
                // overwrites ErrorInfo with the exception message.
                Result.i = CommonFunction.ObjectToIntDef(response.getPropertyAsString("LoginTimeCheckResult"), -1);
                Result.ErrorInfo = response.getPropertyAsString("ErrorInfo");
            }

        } catch (Exception ex) {
            Result.ErrorInfo = ex.getMessage();

        }
        return Result;
    }

    /**
     * 获取系统使用参数
     */
    public static CommonCls.TOuter GetSysParameters(String ParaName) {
        // Reads a named system parameter through the Sys_GetParameters operation. It has no login
        // guard and replaces ErrorInfo on failure instead of appending.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        try {
            CommonInfo.RefreshServerFullUrl();

            String SOAP_ACTION = CommonInfo.NAMESPACE + "/Sys_GetParameters";
            SoapObject soapObject = new SoapObject(CommonInfo.NAMESPACE, "Sys_GetParameters");
            soapObject.addProperty("Token", CommonInfo.getToken());
            soapObject.addProperty("UserID", CommonInfo.userInfo.userId);
            soapObject.addProperty("Pwd", CommonInfo.userInfo.userPwd);
            soapObject.addProperty("DataBaseName", CommonInfo.userInfo.dataBase);
            soapObject.addProperty("ParaName", ParaName);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

            envelope.bodyOut = soapObject;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(soapObject);
            HttpTransportSE ht = new HttpTransportSE(CommonInfo.server_fullurl);

            ht.debug = false;//不输出调试日志
            ht.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.bodyIn;
            if (response != null) {
                Result.r = true;

                // The same status, returnobj and message container as the other JSON calls.
                // ParaName's value is returned in s as the server formats it.
                String _tempStr = response.getPropertyAsString("Sys_GetParametersResult");
                JSONObject ContainerRet = new JSONObject(_tempStr);
                Result.i = ContainerRet.getInt("status");
                Result.s = ContainerRet.getString("returnobj");
                Result.ErrorInfo = ContainerRet.getString("message");
            }

        } catch (Exception ex) {
            Result.ErrorInfo = ex.getMessage();
        }
        return Result;
    }

    /**
     * 获取蓝牙打印相关定义列表
     *
     * @param PrnFmtID  打印格式ID
     */
    public static CommonCls.TOuter M_GetItems_BluetoothPrintFormatLst(int PrnFmtID) {
        // Uses an HTTP GET instead of SOAP. The token here is the Base64 form of
        // userInfo.serverSeriesNo, not CommonInfo.getToken, and the query string is built by plain
        // concatenation.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        if ((CommonInfo.userInfo.userId == null) || (CommonInfo.userInfo.userId.equals("")))
            return Result;

        try {
            String _token = CommonFunction.base64EnCode(CommonInfo.userInfo.serverSeriesNo);
            String _bodyString = httpUnits.doGet(CommonInfo.EMWEBSITE + "/myHandler.ashx?action=M_GetBluetoothPrintFormatLst&Token=" + _token + "&PrnFmtID=" + PrnFmtID);
            JSONObject ContainerRet = new JSONObject(_bodyString);

            // Unlike the SOAP methods, r becomes true only after the body has parsed as JSON. A
            // failed request or unparseable body therefore leaves r false with the error appended
            // to ErrorInfo.
            Result.r = true;
            Result.i = ContainerRet.getInt("status");
            Result.s = ContainerRet.getString("returnobj");
            Result.ErrorInfo = ContainerRet.getString("message");
        } catch (Exception ex) {
            Result.ErrorInfo += ex.getMessage();
        }
        return Result;
    }
    /**
     * 获取蓝牙打印相关定义
     *
     * @param PrnFmtID 打印格式ID
     * @param ItemID   明细项目ID
     */
    public static CommonCls.TOuter M_GetItems_BluetoothPrintFormat(int PrnFmtID, int ItemID) {
        // Same GET flow as the list call, adding ItemID to select one item of the format.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        if ((CommonInfo.userInfo.userId == null) || (CommonInfo.userInfo.userId.equals("")))
            return Result;

        try {
            String _token = CommonFunction.base64EnCode(CommonInfo.userInfo.serverSeriesNo);
            // Both IDs are ints, so they go into the URL as plain decimal text.
            String _bodyString = httpUnits.doGet(CommonInfo.EMWEBSITE + "/myHandler.ashx?action=M_GetBluetoothPrintFormat&Token=" + _token + "&PrnFmtID=" + PrnFmtID + "&ItemID=" + ItemID);
            JSONObject ContainerRet = new JSONObject(_bodyString);

            Result.r = true;
            Result.i = ContainerRet.getInt("status");
            Result.s = ContainerRet.getString("returnobj");
            Result.ErrorInfo = ContainerRet.getString("message");
        } catch (Exception ex) {
            Result.ErrorInfo += ex.getMessage();
        }
        return Result;
    }

    /**
     * 获取图片对象图片
     * @param Contains 图片对象定义
     * @param MaxWidth 图片最大宽度
     * @param MaxHeight 图片最大高度
     */
    public static CommonCls.TOuter M_GetYGBinaryImage(String Contains, int MaxWidth, int MaxHeight) {
        // Same GET flow, but the image definition itself is also sent, Base64-encoded, as the
        // Contain parameter.
        CommonCls.TOuter Result = new CommonCls.TOuter();

        if ((CommonInfo.userInfo.userId == null) || (CommonInfo.userInfo.userId.equals("")))
            return Result;

        try {
            String _token = CommonFunction.base64EnCode(CommonInfo.userInfo.serverSeriesNo);
            // The argument is reassigned to its Base64 form before being placed in the query. The
            // size limits follow as decimal text.
            Contains = CommonFunction.base64EnCode(Contains);
            String _bodyString = httpUnits.doGet(CommonInfo.EMWEBSITE + "/myHandler.ashx?action=M_GetYGBinaryImage&Token=" + _token + "&Contain=" + Contains+ "&MaxWidth=" + String.valueOf(MaxWidth)+ "&MaxHeight=" + String.valueOf(MaxHeight));
            JSONObject ContainerRet = new JSONObject(_bodyString);

            // r is true only when the body parsed as JSON. s then holds returnobj as the server
            // sent it, and this method does not decode it.
            Result.r = true;
            Result.i = ContainerRet.getInt("status");
            Result.s = ContainerRet.getString("returnobj");
            Result.ErrorInfo = ContainerRet.getString("message");

        } catch (Exception ex) {
            Result.ErrorInfo += ex.getMessage();
        }
        return Result;
    }
}
