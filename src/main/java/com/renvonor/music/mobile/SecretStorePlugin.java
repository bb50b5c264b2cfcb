/*
 * Declares a Capacitor plugin named SecretStore that adds no methods.
 */
package com.renvonor.music.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SecretStore")
public class SecretStorePlugin extends Plugin {}
