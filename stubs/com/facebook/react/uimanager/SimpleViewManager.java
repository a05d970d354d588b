/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager of views with no children of their own. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
