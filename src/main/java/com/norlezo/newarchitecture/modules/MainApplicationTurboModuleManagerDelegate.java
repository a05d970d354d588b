/*
 * Gives the React TurboModule manager a delegate whose module lookup lives in native code.
 * initHybrid and canCreateTurboModule are implemented in C++, and maybeLoadOtherSoLibraries loads
 * the app's native module library. The Builder creates these delegates from a context and a
 * package list.
 */
package com.norlezo.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

/** Class that is responsible to load the TurboModules. This Delegate needs to use the
 * MainApplicationTurboModuleManagerDelegate.cpp and .h files to work properly.
 */
public class MainApplicationTurboModuleManagerDelegate extends
        ReactPackageTurboModuleManagerDelegate {

    /**
     * Static, so the library is loaded once per process however many delegates are built; volatile
     * makes the flag's new value visible to other threads.
     */
    private static volatile boolean sIsSoLibraryLoaded;

    protected MainApplicationTurboModuleManagerDelegate(
            ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
        super(reactApplicationContext, packages);
    }

    protected native HybridData initHybrid();

    native boolean canCreateTurboModule(String moduleName);

    protected synchronized void maybeLoadOtherSoLibraries() {
            if (!sIsSoLibraryLoaded) {
                SoLoader.loadLibrary("norlezo_appmodules");
                sIsSoLibraryLoaded = true;
          }
    }


    public static class Builder extends
            ReactPackageTurboModuleManagerDelegate.Builder {

    public Builder() {
    }

    /**
     * Each call returns a new delegate for the given context and packages.
     */
    protected MainApplicationTurboModuleManagerDelegate build(
            ReactApplicationContext context, List<ReactPackage> packages) {
        return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
   }
 }
