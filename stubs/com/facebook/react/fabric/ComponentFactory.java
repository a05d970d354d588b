/*
 * Stand-in for React Native (not the real package): a plain host, called members only.
 */
package com.facebook.react.fabric;

/** The registry of Fabric components; this host has no Fabric renderer. */
public class ComponentFactory {
}
