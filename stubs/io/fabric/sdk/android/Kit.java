/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit (not served by any registry): the base type of
 * the services handed to Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
