/*
 * Base class for the Robolectric tests. Before each test it clears the WCHUARTManager singleton,
 * lets permission requests through again and initialises a new manager on the test application.
 * After each test it closes that manager and restores the static debug flag, read timeout and
 * receive buffer size that tests may change. The helpers plug in a WchChip, request permission and
 * idle the main looper so the answer is delivered, then open the device.
 */
package cn.zenmerel.uartlib;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.gpio.ChipType;
import cn.zenmerel.uartlib.standin.ShadowChipConnection;
import cn.zenmerel.uartlib.standin.ShadowChipUsbManager;
import cn.zenmerel.uartlib.standin.WchChip;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fresh WCHUARTManager on a new application for each test, and the host's part: plugging a
 * stand-in chip in and granting it, as an app sees it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowChipConnection.class, ShadowChipUsbManager.class})
public abstract class ChipTestBase {
    protected Application app;
    protected WCHUARTManager manager;

    @Before
    public void newManager() {
        // This resets the static instance by reflection. Without it, getInstance would return the
        // previous test's manager, which @After has already closed.
        ReflectionHelpers.setStaticField(WCHUARTManager.class, "instance", null);
        ShadowChipUsbManager.refuse = false;
        app = RuntimeEnvironment.getApplication();
        manager = WCHUARTManager.getInstance();
        manager.init(app);
    }

    @After
    public void closeManager() {
        manager.close(app);
        WCHUARTManager.setDebug(false);
        WCHUARTManager.setReadTimeout(0);
        WCHUARTManager.setReceiveBufferSize(4096);
    }

    /** Plugs a chip of this model in and lets the permission request through. */
    protected WchChip plugAndGrant(ChipType model) throws Exception {
        WchChip chip = new WchChip(model);
        chip.plug();
        manager.requestPermission(app, chip.device);
        // This runs the queued main-looper work, so the permission broadcast reaches the receiver
        // before the caller opens the device.
        ShadowLooper.idleMainLooper();
        return chip;
    }

    protected UsbDevice open(WchChip chip) throws Exception {
        manager.openDevice(chip.device);
        return chip.device;
    }

    protected UsbDevice open(ChipType model) throws Exception {
        return open(plugAndGrant(model));
    }
}
