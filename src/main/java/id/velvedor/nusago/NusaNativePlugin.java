package id.velvedor.nusago;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The app's own Capacitor plugin, registered by MainActivity so the web app sees it as NusaNative.
 */
@CapacitorPlugin(name = "NusaNative")
public class NusaNativePlugin extends Plugin {}
