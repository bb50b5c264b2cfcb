/*
 * Declares a Capacitor plugin named External that adds no methods.
 */
package com.renvonor.music.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "External")
public class ExternalPlugin extends Plugin {}
