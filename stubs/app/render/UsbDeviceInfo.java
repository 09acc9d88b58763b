// Stand-in for the probe SDK (app.render): a probe attached over USB rather than Wi-Fi.
package app.render;

public class UsbDeviceInfo extends LinearProbe {
}
