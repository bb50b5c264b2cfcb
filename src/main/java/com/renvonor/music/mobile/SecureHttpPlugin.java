/*
 * Declares a Capacitor plugin named SecureHttp that adds no methods.
 */
package com.renvonor.music.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SecureHttp")
public class SecureHttpPlugin extends Plugin {}
