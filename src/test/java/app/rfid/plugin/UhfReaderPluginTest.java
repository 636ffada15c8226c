package app.rfid.plugin;

import static app.rfid.plugin.UhfReaderExample.ACCESS_PASSWORD;
import static app.rfid.plugin.UhfReaderExample.CHANNEL;
import static app.rfid.plugin.UhfReaderExample.EPC_ONE;
import static app.rfid.plugin.UhfReaderExample.EPC_TWO;
import static app.rfid.plugin.UhfReaderExample.KILL_PASSWORD;
import static app.rfid.plugin.UhfReaderExample.TID_TWO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.uhf.device.UhfReaderStandIn;
import app.uhf.reader.RfidManagerFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One test a job, through the channel's name, with the reader stand-in bound through bindService. */
@RunWith(RobolectricTestRunner.class)
public class UhfReaderPluginTest {

    /**
     * Kept so a test can check device state that no channel reply shows, such as the region.
     */
    private UhfReaderStandIn reader;
    private UhfReaderPlugin plugin;
    private Map<String, MethodChannel.MethodCallHandler> handlers;

    @Before
    public void attach() {
        reader = UhfReaderExample.bindReader();
        plugin = new UhfReaderPlugin();
        handlers = UhfReaderExample.attach(plugin);
    }

    private Object call(String method, Map<String, ?> arguments) {
        return UhfReaderExample.call(handlers, method, arguments);
    }

    /**
     * Reads two words of bank 3 at word 0 of the first tag. The setup puts 0011223344556677 in
     * that bank, so a good read gives "00112233".
     */
    private static Map<String, Object> read(String password) {
        return Map.of("spwd", password, "epc", EPC_ONE, "membankByte", 3, "nSA", 0, "nDL", 2);
    }

    /**
     * Writes "CAFE" as two words at word 0 of bank 3 of the tag with the given EPC.
     */
    private static Map<String, Object> write(String epc) {
        return Map.of("spwd", ACCESS_PASSWORD, "epc", epc, "membank", 3, "nSA", 0, "nDL", 2, "writedata", "CAFE");
    }

    private void killBothTags() {
        call("onInit", Map.of());
        call("kill", Map.of("password", KILL_PASSWORD, "PCandEPC", EPC_ONE));
        call("kill", Map.of("password", KILL_PASSWORD, "PCandEPC", EPC_TWO));
    }

    @Test
    public void attachAndDetachSetAndClearTheHandlerUnderTheChannelName() {
        assertSame(plugin, handlers.get(CHANNEL));
        // Detaching through a binding on the same map replaces the channel's handler with null.
        plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), handlers::put));
        assertNull(handlers.get(CHANNEL));
    }

    @Test
    public void onInitIsTrueWhenBoundAndFalseWhereBindServiceRefusesWhereReadsAndKillStillAnswer() {
        assertEquals(true, call("onInit", Map.of()));
        // From here bindService refuses the reader's action, so the plugin attached next holds no
        // manager.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(RfidManagerFactory.SERVICE_ACTION);
        handlers = UhfReaderExample.attach(new UhfReaderPlugin());
        assertEquals(false, call("onInit", Map.of()));
        // Without a manager, reads and kill still reply, with their failure values, rather than
        // leaving the call unanswered.
        assertEquals(List.of("data is empty!"), call("ReadEpc", Map.of()));
        assertEquals("data is empty!", call("ReadEpcString", Map.of()));
        assertEquals("读取失败", call("Readlable", read(ACCESS_PASSWORD)));
        assertEquals(-1, call("kill", Map.of("password", KILL_PASSWORD, "PCandEPC", EPC_TWO)));
    }

    @Test
    public void versionGivesTheThirdByteAndBindsTheServiceAgain() {
        assertEquals("3", call("version", Map.of()));
        // One connection has been unbound, yet the power read that follows still gets 20, which
        // shows that a new binding answers.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertEquals(20, call("getTransmissionPower", Map.of()));
    }

    @Test
    public void setTransmissionPowerIsReadBackByGetTransmissionPower() {
        assertEquals(0, call("setTransmissionPower", Map.of("nPower", 30)));
        assertEquals(30, call("getTransmissionPower", Map.of()));
    }

    @Test
    public void setFrequencySetsTheReadersRegion() {
        assertEquals(0, call("setFrequency", Map.of("nArea", 2)));
        assertEquals(2, reader.getRegion());
    }

    @Test
    public void readEpcGivesAFlatPairForEachTagWithoutHoldingTheMainThread() {
        Object[] reply = UhfReaderExample.send(handlers, "ReadEpc", Map.of());
        // The reply is still empty when the handler returns, which shows ReadEpc finishes later on
        // the main thread rather than within the call.
        assertNull(reply[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(EPC_ONE, "40" + EPC_ONE, EPC_TWO, "40" + EPC_TWO), reply[0]);
        killBothTags();
        call("clean", Map.of());
        // With both tags killed and the buffer cleaned, ReadEpc gives a one-item placeholder list
        // and queryData an empty list.
        assertEquals(List.of("data is empty!"), call("ReadEpc", Map.of()));
        assertEquals(List.of(), call("queryData", Map.of()));
    }

    @Test
    public void readEpcStringGivesTheLastTagsEpcAndItsList() {
        // The second tag answers last, so the reply is its EPC, a slash, then the list holding its
        // raw reading.
        assertEquals(EPC_TWO + "/[40" + EPC_TWO + "]", call("ReadEpcString", Map.of()));
        killBothTags();
        assertEquals("data is empty!", call("ReadEpcString", Map.of()));
    }

    @Test
    public void readTidStringGivesTheLastTagsTid() {
        // The reply is the second tag's TID followed by "/true".
        assertEquals(TID_TWO + "/true", call("ReadTidString", Map.of()));
        killBothTags();
        assertEquals("data is empty!", call("ReadTidString", Map.of()));
    }

    @Test
    public void readlableGivesTheWordsReadAndFailsOnAWrongPassword() {
        assertEquals("00112233", call("Readlable", read(ACCESS_PASSWORD)));
        assertEquals("读取失败", call("Readlable", read("00000000")));
    }

    @Test
    public void writelableIsReadBackAndFailsForAnUnknownEpc() {
        assertEquals("OK", call("Writelable", write(EPC_ONE)));
        // The write covers two words, which is four bytes, so the two bytes after CAFE read back
        // as zeros.
        assertEquals("CAFE0000", call("Readlable", read(ACCESS_PASSWORD)));
        assertEquals("err", call("Writelable", write("E20000172211014418909999")));
    }

    @Test
    public void lockNeedsTheAccessPassword() {
        assertEquals(0, call("lock", Map.of("password", ACCESS_PASSWORD, "PCandEPC", EPC_ONE, "MemBank", 3, "Action", 1)));
        // The kill password is not the access password, so the lock reply is not 0.
        assertNotEquals(0, call("lock", Map.of("password", KILL_PASSWORD, "PCandEPC", EPC_ONE, "MemBank", 3, "Action", 1)));
    }

    @Test
    public void killTakesTheTagOutOfTheNextInventory() {
        assertEquals(0, call("kill", Map.of("password", KILL_PASSWORD, "PCandEPC", EPC_TWO)));
        // Only the first tag is left, so the inventory gives just its pair.
        assertEquals(List.of(EPC_ONE, "40" + EPC_ONE), call("ReadEpc", Map.of()));
    }

    @Test
    public void cleanEmptiesTheBufferThatQueryDataGives() {
        call("ReadEpc", Map.of());
        // The earlier ReadEpc left two entries for each of the two tags in the buffer, four in
        // all.
        assertEquals(4, ((List<?>) call("queryData", Map.of())).size());
        assertEquals(true, call("clean", Map.of()));
        assertEquals(List.of(), call("queryData", Map.of()));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // "scan" matches no method of the plugin, so the handler calls notImplemented.
        assertEquals(UhfReaderExample.NOT_IMPLEMENTED, call("scan", Map.of()));
    }
}
