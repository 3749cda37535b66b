/*
 * Single no-argument callback run after a dialog or access check.
 */
package net.bradavan.usbplayer.application;

public interface MyCallback
{
    void call();
}
