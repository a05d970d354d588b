package com.norlezo.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

/** Class responsible to load the custom Fabric Components. This class has native methods and needs a
 * corresponding C++ implementation/header in order to work properly.
 */
public class MainComponentsRegistry {

    static {
        // The native library must be loaded before initHybrid is called. The static block does
        // this once, when the class is first used.
        SoLoader.loadLibrary("fabricjni");
    }

    private final HybridData mHybridData;

    private native HybridData initHybrid(ComponentFactory componentsRegistry);

    private MainComponentsRegistry(ComponentFactory componentsRegistry) {
        mHybridData = initHybrid(componentsRegistry);
    }

    public static MainComponentsRegistry register(ComponentFactory componentFactory) {
        return new MainComponentsRegistry(componentFactory);
    }
}
