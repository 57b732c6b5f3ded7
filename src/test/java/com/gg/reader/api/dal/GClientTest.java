package com.gg.reader.api.dal;

import static org.junit.Assert.*;

import android.content.Context;

import com.calleren.pdv.host.RfidReaderStandIn;
import com.gg.reader.api.dal.communication.AndroidUsbHidClient;
import com.gg.reader.api.protocol.gx.MsgAppGetLxAirPortParam;
import com.gg.reader.api.protocol.gx.MsgBaseStop;
import com.gg.reader.api.protocol.gx.ParamEpcFilter;
import com.gg.reader.api.utils.MultiFilterUtils;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GClientTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final RfidReaderStandIn reader = new RfidReaderStandIn(app);
    private final GClient client = new GClient();

    @Before
    public void open() {
        assertTrue(client.openAndroidUsbHid(AndroidUsbHidClient.enumerate(app).get(RfidReaderStandIn.NAME)));
    }

    @After
    public void close() {
        client.close();
    }

    // The reply of the same category and id is unpacked; no reply or no link leaves a non-zero code.
    @Test
    public void sendSynMsgRoundTripAndFailures() {
        MsgAppGetLxAirPortParam air = new MsgAppGetLxAirPortParam();
        client.sendSynMsg(air);
        assertEquals(0, air.getRtCode());
        assertEquals(3700, air.getVoltage());
        assertEquals(80, air.getElectricQuantity());

        reader.silent = true;
        MsgBaseStop stop = new MsgBaseStop();
        client.sendSynMsg(stop, 200);
        assertNotEquals(0, stop.getRtCode());
        assertEquals("Timeout", stop.getRtMsg());

        MsgBaseStop unlinked = new MsgBaseStop();
        // A client that was never opened still returns, with a non-zero code instead of an
        // exception.
        new GClient().sendSynMsg(unlinked);
        assertNotEquals(0, unlinked.getRtCode());
    }

    /**
     * Builds one filter rule: area 1, a start offset in bits, and the hex pattern to match.
     */
    private static ParamEpcFilter filter(int bitStart, String hex) {
        ParamEpcFilter f = new ParamEpcFilter();
        f.setArea(1);
        f.setBitStart(bitStart);
        f.setHexData(hex);
        return f;
    }

    @Test
    public void multiFilterRulesSetGetClean() {
        assertTrue(MultiFilterUtils.set(client, List.of(filter(32, "E200"), filter(48, "ABCD12"))));
        List<ParamEpcFilter> rules = MultiFilterUtils.get(client);
        assertEquals(2, rules.size());
        assertEquals("E200", rules.get(0).getHexData());
        assertEquals(48, rules.get(1).getBitStart());
        assertEquals("ABCD12", rules.get(1).getHexData());

        // Setting one rule replaces the earlier two rather than adding to them.
        assertTrue(MultiFilterUtils.set(client, List.of(filter(32, "3008"))));
        assertEquals("3008", MultiFilterUtils.get(client).get(0).getHexData());
        assertTrue(MultiFilterUtils.clean(client));
        assertTrue(MultiFilterUtils.get(client).isEmpty());
    }
}
