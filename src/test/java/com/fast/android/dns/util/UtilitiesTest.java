/*
 * Robolectric tests for the device-info and DNS helpers: hex codec, URL host parsing and flag
 * bits, the device serial and its cache, the hardware id string, DeviceInfoModel fields and
 * DnsResultCache's async callback. System properties are set through ShadowSystemProperties and
 * network state through the ConnectivityManager shadow. The helpers' static caches are cleared
 * before each test so one test's values don't leak into the next.
 */
package com.fast.android.dns.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.fast.android.dns.DnsRecord;
import com.valrelia.android.api.checknetspeed.DnsResultCache;
import com.valrelia.android.dc.domain.model.DeviceInfoModel;
import com.valrelia.android.dc.utils.HwIdHelper;
import com.valrelia.android.dc.utils.MmcId;
import com.valrelia.android.dc.utils.UsbId;
import com.valrelia.android.utils.DeviceSerial;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import testsupport.Harness;

/**
 * The qualifier fixes a 320 by 480 dp mdpi screen, which is where the "320*480" expected from
 * getDp comes from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class UtilitiesTest {

    @Before
    public void resetCaches() throws Exception {
        // Each listed static field is set back to null before every test, since the helpers keep
        // the first value they compute.
        Harness.setStatic(DeviceSerial.class, "cachedSerial", null);
        for (String f : new String[] {"sWifiMac", "sMmcId", "sUsbId"}) {
            Harness.setStatic(HwIdHelper.class, f, null);
        }
        Harness.setStatic(MmcId.class, "sId", null);
        Harness.setStatic(UsbId.class, "sUsbId", null);
    }

    @Test
    public void hexEncodesBothCasesAndDecodes() throws Exception {
        byte[] data = {0x0f, (byte) 0xa5, 0x7e};
        assertEquals("0fa57e", Hex.encodeHexString(data));
        assertEquals("0FA57E", new String(Hex.encodeHex(data, false)));
        // Decoding accepts upper and lower case digits in one string.
        assertArrayEquals(data, Hex.decodeHex("0FA57e".toCharArray()));
        assertDecodeFails("abc", "Odd number of characters.");
        assertDecodeFails("0g", "Illegal hexadecimal character g at index 1");
    }

    /**
     * Fails the test when decoding succeeds, and otherwise checks the exception's exact message.
     */
    private static void assertDecodeFails(String hex, String message) {
        try {
            Hex.decodeHex(hex.toCharArray());
            fail(hex);
        } catch (Hex.HexDecodeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void extractHostAndFlags() {
        // Surrounding spaces and the scheme are removed in any letter case, the host keeps its
        // case, and the path is cut off.
        assertEquals("Example.com", UrlHostParser.extractHost(" HTTP://Example.com/a/b "));
        assertEquals("api.x.org", UrlHostParser.extractHost("https://api.x.org"));
        // A port stays part of the host, and the query goes with the path.
        assertEquals("h:8080", UrlHostParser.extractHost("https://h:8080/p?q=1"));
        assertEquals("host.net", UrlHostParser.extractHost("host.net/path"));
        assertEquals("", UrlHostParser.extractHost(null));
        // Bits 0 and 3 give 1 + 8 = 9; adding bit 3 a second time changes nothing.
        assertEquals(9, new FlagSet().addFlag(0).addFlag(3).addFlag(3).getFlags());
    }

    @Test
    public void deviceSerialTakesFirstValidPropertyAndCachesIt() {
        // "0000" is not taken as a serial, so the trimmed boot serial is returned.
        ShadowSystemProperties.override("ro.serialno", "0000");
        ShadowSystemProperties.override("ro.boot.serialno", " SER123 ");
        assertEquals("SER123", DeviceSerial.getDeviceSerial());
        // The second call returns the cached value even though the property has changed.
        ShadowSystemProperties.override("ro.boot.serialno", "OTHER1");
        assertEquals("SER123", DeviceSerial.getDeviceSerial());
    }

    @Test
    public void hwIdChainsMacsAndUsbIdIntoBase64() {
        ShadowSystemProperties.override("wlan.lge.wifimac", "A1B2C3D4E5F6");
        ShadowSystemProperties.override("persist.service.bdroid.bdaddr", "000000000000");
        ShadowSystemProperties.override("ro.serialno", "SER123");
        byte[] b = Base64.decode(HwIdHelper.getHwId(Robolectric.buildActivity(Activity.class).get()), Base64.DEFAULT);
        // Walks from the last byte back, XORing each byte with the one before it while that one is
        // still encoded, then XORs the first byte with the array length, which gives back the
        // plain text.
        for (int i = b.length - 1; i > 0; i--) {
            b[i] ^= b[i - 1];
        }
        b[0] ^= (byte) b.length;
        // an all-same Bluetooth address is left out
        assertEquals("a1b2c3d4e5f6|||ser123", new String(b));
    }

    @Test
    public void deviceModelReadsPlatformNetworkOperatorAndScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DeviceInfoModel model = new DeviceInfoModel();
        model.handleDevice(activity);
        // The expected numbers are the codes DeviceInfoModel gives for the shadowed platform,
        // Wi-Fi connection and operator.
        assertEquals(3, model.getPlatform());
        assertEquals(4, model.getNet());
        assertEquals(5, model.getOperators());
        assertEquals(Build.MODEL, model.getModel());
        assertEquals(Build.VERSION.RELEASE, model.getPf_ver());
        assertEquals("320*480", model.getDp());
        assertEquals("1.4.4", model.getVer());
        assertFalse(model.getUdid().matches(".*\\s.*"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // handleDevice reads the connection again on each call, so switching to mobile changes the
        // net code from 4 to 5.
        model.handleDevice(activity);
        assertEquals(5, model.getNet());
    }

    @Test
    public void resolveAsyncDeliversMessageOneWithTheDomain() throws Exception {
        // A one-element array lets the anonymous handler hand the message to the test thread.
        Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied with Message.obtain because the looper recycles the original after
                // handleMessage returns.
                got[0] = Message.obtain(msg);
            }
        };
        HashMap<String, DnsRecord[]> map = new HashMap<>();
        map.put("api.example.com", new DnsRecord[] {new DnsRecord()});
        DnsResultCache.getInstance().resolveAsync(handler, map, "api.example.com");
        Harness.waitFor(() -> got[0] != null);
        assertEquals(1, got[0].what);
        assertEquals("api.example.com", got[0].getData().getString("domain"));
        // The map passed in comes back as the very same object in obj.
        assertSame(map, got[0].obj);
    }
}
