/*
 * Registers LaunchMarket with React Native: createNativeModules returns one new LaunchMarket bound
 * to the given context on each call, and createViewManagers returns an empty list because no views
 * are provided.
 */
package cn.raltalin;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LaunchMarketPackage implements ReactPackage {

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new LaunchMarket(reactContext));
  }

}
