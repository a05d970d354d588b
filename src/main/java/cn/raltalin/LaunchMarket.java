package cn.raltalin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import cn.raltalin.light.util.logger.Logger;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * React Native module that opens this app's store page. It prefers a store from marketPackages, then
 * the Play Store package, and otherwise opens downloadUrl.
 */
public class LaunchMarket extends ReactContextBaseJavaModule {
    private final static String TAG = "LaunchMarket";
    /**
     * Kept so launchMarket can reach the current activity and getInstalledApk can reach the
     * package manager.
     */
    private final ReactApplicationContext reactContext;
    /**
     * Checked only after no entry of marketPackages was found installed.
     */
    private final static String googleMarketPackageName = "com.android.vending";

    //可以添加其他市场
    private final static List<String> marketPackages = new ArrayList<>(
            Arrays.asList("com.xiaomi.market", "com.oppo.market",
                    "com.bbk.appstore", "com.huawei.appmarket"));


    public LaunchMarket(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }
    @ReactMethod
    public void launchMarket(String downloadUrl, Promise promise) {
        Logger.d(TAG, "default launchMarket:", downloadUrl);
        List<PackageInfo> packageInfos = getInstalledApk();
        Logger.d(TAG, "success get apks:", packageInfos);

        // An empty name matches any entry of marketPackages. The first match in the installed list
        // wins, so the order of marketPackages does not decide.
        String marketPackageName = getMarketPackageName(packageInfos, "");
        Logger.d(TAG, "marketPackageName is :", marketPackageName);
        // getMarketPackageName returns "" on no match, so isEmpty is what detects the fallback
        // case.
        if (TextUtils.isEmpty(marketPackageName)) {
            marketPackageName = getMarketPackageName(packageInfos, googleMarketPackageName);
            Logger.d(TAG, "installed google mark");
        }

        // A null current activity makes getPackageName throw, and a current activity that is not a
        // ReactActivity makes the cast throw. Both are caught below and resolve false.
        try {
            ReactActivity currentActivity = (ReactActivity)reactContext.getCurrentActivity();
            String packageName = currentActivity.getPackageName();

            String url = "market://details?id=" + packageName;
            // The market URL is used only when a store was found; otherwise downloadUrl is opened
            // as given.
            Uri uri = Uri.parse(!TextUtils.isEmpty(marketPackageName) ? url : downloadUrl);

            Intent launchIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPackageName)) {
                launchIntent.setPackage(marketPackageName);
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Logger.d(TAG, "startActivity: ", marketPackageName);
            currentActivity.startActivity(launchIntent);
            // Reached only if startActivity returned without throwing. If no activity can handle
            // the intent, the thrown exception resolves false instead.
            promise.resolve(true);
        }catch(Exception e) {
            promise.resolve(false);
            Logger.e(TAG, "fail to launch mark", e);
        }
    }

    /**
     * Flags of 0 ask for basic package info only; packageName is the only field this class reads.
     */
    public List<PackageInfo> getInstalledApk() {
        PackageManager pm = this.reactContext.getPackageManager();
        List<PackageInfo> infos = pm.getInstalledPackages(0);
        Logger.d(TAG, "apks Info :", infos);
        return infos;
    }

    //get market package name
    public String getMarketPackageName(List<PackageInfo> infos, String packageName) {
        // With an empty packageName, returns the first installed package listed in marketPackages.
        // Otherwise returns packageName only if it is installed.
        if (infos != null) {
            // Walks the installed list in its own order, so when two listed stores are installed,
            // the one the package manager lists first is returned.
            for (int i = 0;i< infos.size();i++) {
                PackageInfo info = infos.get(i);
                String name = info.packageName;
                if (TextUtils.isEmpty(packageName)) {
                    int index = marketPackages.indexOf(name);
                    if (index != -1) {
                        return marketPackages.get(index);
                    }
                }else {
                    if (name.equals(packageName)) {
                        return packageName;
                    }
                }
            }
        }
        // Also returned for a null list, so callers only ever see a name or "".
        return "";
    }

    /**
     * The name JavaScript uses to reach this module.
     */
    @Override
    public String getName() {
        return "LaunchMarket";
    }
}
