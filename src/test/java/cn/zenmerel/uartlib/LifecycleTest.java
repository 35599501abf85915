/*
 * Checks the manager's life cycle as an app sees it: debug logging, enumeration limited to the
 * hardware table and additions to it, chip type lookup, registering the receiver once, calls made
 * before init, permission answers, several open devices, detach, and disconnect and close. The
 * listener records each event as a string in heard. Tests compare heard with the expected list
 * after idling the main looper, which delivers the broadcasts.
 */
package cn.zenmerel.uartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.uartlib.callback.IUsbStateChange;
import cn.zenmerel.uartlib.chip.type.ChipType2;
import cn.zenmerel.uartlib.exception.NoPermissionException;
import cn.zenmerel.uartlib.exception.UartLibException;
import cn.zenmerel.uartlib.gpio.ChipType;
import cn.zenmerel.uartlib.standin.ShadowChipUsbManager;
import cn.zenmerel.uartlib.standin.WchChip;
import cn.zenmerel.uartlib.utils.Logger;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class LifecycleTest extends ChipTestBase {
    /** Records what reaches the app's listener, with isConnected at that moment. */
    private final List<String> heard = new ArrayList<>();
    private final IUsbStateChange listener = new IUsbStateChange() {
        @Override
        public void usbDeviceDetach(UsbDevice device) {
            heard.add("detach connected=" + manager.isConnected(device));
        }

        @Override
        public void usbDeviceAttach(UsbDevice device) {
            heard.add("attach " + device.getDeviceName());
        }

        @Override
        public void usbDevicePermission(UsbDevice device, boolean granted) {
            heard.add("permission " + granted);
        }
    };

    @Test
    public void loggerPrintsOnlyInDebugMode() {
        // Earlier logs are cleared so only this test's lines count. "quiet" is logged before debug
        // mode is on and must not appear.
        ShadowLog.clear();
        Logger.log("quiet");
        WCHUARTManager.setDebug(true);
        Logger.log("loud");
        assertTrue(WCHUARTManager.isDebugMode());
        // Exactly one entry proves the first call printed nothing.
        assertEquals(1, ShadowLog.getLogsForTag("WCHUARTLib").size());
        assertEquals("loud", ShadowLog.getLogsForTag("WCHUARTLib").get(0).msg);
    }

    @Test
    public void enumDeviceListsTableHardwareOnly() throws Exception {
        WchChip wch = new WchChip(ChipType.CHIP_CH340);
        // The chip behaves the same, but its vendor/product pair is outside HardwareTable, so the
        // ids alone decide the listing.
        WchChip other = new WchChip(ChipType.CHIP_CH340, 0x1234, 0x0001);
        wch.plug();
        other.plug();
        assertTrue(manager.enumDevice().contains(wch.device));
        assertFalse(manager.enumDevice().contains(other.device));
    }

    @Test
    public void addedHardwareIsListedAndItsAttachHeard() throws Exception {
        manager.setUsbStateListener(listener);
        WchChip before = new WchChip(ChipType.CHIP_CH340, 0x1234, 0x0002);
        // These ids are not yet in the table, and no attach is heard with the listener set, so
        // attach events for unknown hardware never reach the listener.
        before.plug();
        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());

        // After this, a device with the same ids is both heard on attach and listed by enumDevice.
        WCHUARTManager.addNewHardware(0x1234, 0x0002);
        WchChip after = new WchChip(ChipType.CHIP_CH340, 0x1234, 0x0002);
        after.plug();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("attach " + after.device.getDeviceName()), heard);
        assertTrue(manager.enumDevice().contains(after.device));
    }

    @Test
    public void getChipTypeIsRecordedResolvedOrNull() throws Exception {
        // A type recorded with the ids is returned for a device that is neither plugged in nor
        // opened.
        WCHUARTManager.addNewHardwareAndChipType(0x1234, 0x0003, ChipType2.CH344);
        WchChip recorded = new WchChip(ChipType.CHIP_CH340, 0x1234, 0x0003);
        assertEquals(ChipType2.CH344, manager.getChipType(recorded.device));

        WchChip chip = plugAndGrant(ChipType.CHIP_CH342);
        // A granted but unopened chip with no recorded type gives null. Opening it reads the type,
        // CH342.
        assertNull(manager.getChipType(chip.device));
        open(chip);
        assertEquals(ChipType2.CH342, manager.getChipType(chip.device));
    }

    @Test
    public void initTwiceRegistersOneReceiver() {
        // This is a second init on the same app. Hearing only one attach shows the receiver was
        // not registered twice, which would deliver each broadcast twice.
        manager.init(app);
        manager.setUsbStateListener(listener);
        new WchChip(ChipType.CHIP_CH343).plug();
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard.size());
    }

    @Test
    public void beforeInitEnumAndOpenThrow() {
        // The singleton is cleared again so fresh has never seen init. @After still closes the
        // manager created in setup.
        ReflectionHelpers.setStaticField(WCHUARTManager.class, "instance", null);
        WCHUARTManager fresh = WCHUARTManager.getInstance();
        UsbDevice device = new WchChip(ChipType.CHIP_CH340).device;
        // Both calls throw UartLibException before init.
        assertThrows(UartLibException.class, fresh::enumDevice);
        assertThrows(UartLibException.class, () -> fresh.openDevice(device));
    }

    @Test
    public void permissionAnswerReachesListener() throws Exception {
        manager.setUsbStateListener(listener);
        plugAndGrant(ChipType.CHIP_CH340);
        // refuse makes the next permission request be answered false; ChipTestBase resets it
        // before each test.
        ShadowChipUsbManager.refuse = true;
        WchChip refused = plugAndGrant(ChipType.CHIP_CH340);
        // The attach events from the two plugs are dropped, leaving only the permission answers in
        // request order.
        heard.removeIf(h -> h.startsWith("attach"));
        assertEquals(List.of("permission true", "permission false"), heard);
        // Opening the refused device throws NoPermissionException specifically.
        assertThrows(NoPermissionException.class, () -> manager.openDevice(refused.device));
    }

    @Test
    public void openKnowsTheChipAndItsPorts() throws Exception {
        UsbDevice ch344 = open(ChipType.CHIP_CH344Q);
        UsbDevice ch342 = open(ChipType.CHIP_CH342);
        UsbDevice ch340 = open(ChipType.CHIP_CH340);
        assertTrue(manager.isConnected(ch344));
        assertEquals(List.of(ch344, ch342, ch340).size(), manager.getConnectedDevices().size());
        // The port counts come from the chip model: 4 for CH344Q, 2 for CH342 and 1 for CH340.
        // They bound the port argument, so SerialTest's port 4 on CH344Q throws.
        assertEquals(4, manager.getSerialCount(ch344));
        assertEquals(2, manager.getSerialCount(ch342));
        assertEquals(1, manager.getSerialCount(ch340));
    }

    @Test
    public void detachClosesTheOpenDeviceBeforeTheListenerHears() throws Exception {
        WchChip chip = plugAndGrant(ChipType.CHIP_CH340);
        open(chip);
        // The listener is set after the open, so heard holds only the detach.
        manager.setUsbStateListener(listener);
        chip.unplug();
        ShadowLooper.idleMainLooper();
        // isConnected is already false inside the callback, so the manager disconnects before it
        // notifies the listener.
        assertEquals(List.of("detach connected=false"), heard);
        assertTrue(manager.getConnectedDevices().isEmpty());
    }

    @Test
    public void disconnectAndCloseEndEveryConnection() throws Exception {
        UsbDevice first = open(ChipType.CHIP_CH340);
        UsbDevice second = open(ChipType.CHIP_CH9102F);
        manager.disconnect(first);
        assertFalse(manager.isConnected(first));
        // After disconnect the device is unknown, so getSerialCount throws instead of returning a
        // stale count.
        assertThrows(UartLibException.class, () -> manager.getSerialCount(first));

        manager.setUsbStateListener(listener);
        // close disconnects the remaining device and stops attach delivery, so a later plug is not
        // heard although a listener is set. @After then closes again, so a second close must not
        // fail.
        manager.close(app);
        assertFalse(manager.isConnected(second));
        new WchChip(ChipType.CHIP_CH340).plug();
        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());
    }
}
