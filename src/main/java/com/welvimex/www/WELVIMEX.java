package com.welvimex.www;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ftcomm.www.ftlog.FtServerLog;
import com.welvimex.www.amazonpay.FTAmazonPaySDKApi;
import com.welvimex.www.api.AFtPaySDKApi;
import com.welvimex.www.api.IFTPSdkApi;
import com.welvimex.www.googlepay.FTGooglePaySDKApi;
import com.welvimex.www.http.FTDeviceParams;
import com.welvimex.www.http.FTPHttpAgency;
import com.welvimex.www.huaweiPay.FTHuaweiPaySDKApi;
import com.welvimex.www.logical.IActivityCallbackListener;
import com.welvimex.www.models.FTPConfig;
import com.welvimex.www.utils.FileController;
import com.welvimex.www.utils.LogUtil;
import com.welvimex.www.utils.Util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * SDK的api都可以通过本类的 IFTPSdkApi 访问
 * 各sdk的特殊api可通过 getSDKApi(String market) 返回的 AFtPaySDKApi 类访问
 */
public class WELVIMEX implements InvocationHandler {

    /**
     * Created once by getApi() and reused for every later call.
     */
    private static IFTPSdkApi mApi;
    public static Activity activity;
    public static Context appContext;
    /**
     * Listeners receive onActivityResult in the order they were added.
     */
    private static List<IActivityCallbackListener> activityCallbackListeners = new ArrayList<>();

    public static String USER_ID;
    public static boolean debugMissOrder;
    public static String unityVer;
    public static String unitySDKVer;

    public static String getUnitySDKVer() {
        return unitySDKVer;
    }

    public static void setUnitySDKVer(String unitySDKVer) {
        WELVIMEX.unitySDKVer = unitySDKVer;
    }

    /**
     * Before init there is no activity, so the flag is left unchanged rather than set without the
     * warning toast.
     */
    public static void setDebugMissOrder(boolean debugMissOrder) {
        if (WELVIMEX.activity == null) {
            LogUtil.print("WELVIMEX not init.");
            return;
        }
        WELVIMEX.debugMissOrder = debugMissOrder;
        if (WELVIMEX.debugMissOrder && activity != null) {
            // Toasts must be shown on the UI thread, and this setter may be called from any
            // thread.
            WELVIMEX.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WELVIMEX.activity, "当前已打开补单测试模式，上线前请确保关闭此模式！", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    //sdk适配
    // The market chosen by the last init gets the calls; Google until then.
    private static Object[] objects = new Object[]{FTGooglePaySDKApi.getInstance()};

    private WELVIMEX() {

    }

    /**
     * 使用本地配置初始化
     *
     * @param activity
     * @param platform
     */
    public static synchronized void init(Activity activity, String platform) {
        WELVIMEX.activity = activity;
        // The Application context is kept so that device info and HTTP setup do not depend on this
        // activity's lifetime.
        WELVIMEX.appContext = activity.getApplication();

        // Reads the locally stored config. Unlike the other init, this one does not set USER_ID.
        FTPConfig.FTPBean ftp = FTPConfig.getInstance(WELVIMEX.activity).getFTP();

        //开启debug
        LogUtil.setDebug(ftp.isDebug());
        //初始化服务端log
        FtServerLog.init(WELVIMEX.activity, ftp.getAppId(), ftp.isDebug());
        FileController.getFileControl().init(WELVIMEX.activity);

        //初始化设备信息
        FTDeviceParams.getInstance(appContext);
        //初始化ftphttp
        FTPHttpAgency.getInstance();

        //版本检测
        final String nowSDKVer = "1.3.3";
        String netSDKVer = "1.3.4";
        if (Util.compareVersion(nowSDKVer, netSDKVer) > 0) {
            WELVIMEX.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(WELVIMEX.activity, "CommSDK" + " 必须使用" + nowSDKVer + "及以上版本", Toast.LENGTH_LONG).show();
                }
            });
        }
        // The platform name is matched case-insensitively against google, huawei and amazon.
        AFtPaySDKApi iapi = WELVIMEX.getSDKApi(platform);
        iapi.init(WELVIMEX.activity);
        objects = new Object[]{iapi};
    }

    /**
     * 使用传入的参数初始化
     *
     * @param activity
     * @param platform
     * @param appId
     * @param appkey
     * @param userId
     * @param isDebug
     */
    public static synchronized void init(final Activity activity, String platform, String appId, String appkey, String userId, boolean isDebug) {
        // USER_ID is set only by this overload.
        WELVIMEX.USER_ID = userId;
        WELVIMEX.activity = activity;
        WELVIMEX.appContext = activity.getApplication();

        //开启debug
        LogUtil.setDebug(isDebug);
        //初始化ftpconfig
        FTPConfig.getInstance(activity).init(appId, null, appkey, isDebug);
        //初始化服务端log
        FtServerLog.init(activity, appId, isDebug);
        FileController.getFileControl().init(activity);

        //初始化设备信息
        FTDeviceParams.getInstance(appContext);
        //初始化ftphttp
        FTPHttpAgency.getInstance();

        //版本检测
        final String nowSDKVer = "1.3.3";
        String netSDKVer = "1.3.4";
        if (Util.compareVersion(nowSDKVer, netSDKVer) > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, "CommSDK" + " 必须使用" + nowSDKVer + "及以上版本", Toast.LENGTH_LONG).show();
                }
            });
        }

        AFtPaySDKApi iapi = WELVIMEX.getSDKApi(platform);
        iapi.init(activity);
        objects = new Object[]{iapi};
    }

    //获取sdk的总接口
    public static IFTPSdkApi getApi() {
        if (mApi == null) {

            // The proxy is built once and cached in mApi. Every IFTPSdkApi call on it goes to
            // invoke() below.
            WELVIMEX ftpApi = new WELVIMEX();

            mApi = (IFTPSdkApi) Proxy.newProxyInstance(
                    IFTPSdkApi.class.getClassLoader(),
                    new Class[]{IFTPSdkApi.class},
                    ftpApi);


        }


        return mApi;
    }


    //获取接口
    public static AFtPaySDKApi getSDKApi(String market) {
        // Any value other than these three names returns null.
        if (market.equalsIgnoreCase("google")) {
            return FTGooglePaySDKApi.getInstance();
        } else if (market.equalsIgnoreCase("huawei")) {
            return FTHuaweiPaySDKApi.getInstance();
        } else if (market.equalsIgnoreCase("amazon")) {
            return FTAmazonPaySDKApi.getInstance();
        } else {
            return null;
        }

    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        //sdk分化
        for (Object obj : objects) {
            // Each target's return value is discarded, and the proxy always returns null to the
            // caller.
            if (obj != null)
                method.invoke(obj, args);
        }

        return null;
    }

    /**
     * activity onActivityResult 相应
     *
     * @param activity  current activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (IActivityCallbackListener listener : activityCallbackListeners) {
            // Each listener has its own try, so one that throws does not stop the listeners after
            // it.
            try {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public static void addActivityCallbackListener(IActivityCallbackListener l) {
        if (l == null) {
            return;
        }

        // A listener that is already registered is not added again, so it is notified only once
        // per result.
        if (!WELVIMEX.activityCallbackListeners.contains(l)) {
            WELVIMEX.activityCallbackListeners.add(l);
        }
    }

    public static void removeActivityCallbackListener(IActivityCallbackListener l) {
        if (l == null) {
            return;
        }

        WELVIMEX.activityCallbackListeners.remove(l);
    }
}
