package app.rfid.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import app.uhf.device.UhfReaderStandIn;
import app.uhf.reader.RfidManagerFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the Flutter host's part and no more. It puts two tags in the reader stand-in's
 * field, binds it, attaches the plugin and calls each method through the channel's name as the
 * Dart side would, printing each reply. Run it with: mvn -q test -Dtest=UhfReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class UhfReaderExample {

    static final String CHANNEL = "uhf_cilico_reader";
    static final String NOT_IMPLEMENTED = "(not implemented)";
    static final String ACCESS_PASSWORD = "12345678";
    static final String KILL_PASSWORD = "87654321";
    static final String EPC_ONE = "E20000172211014418900001";
    static final String EPC_TWO = "E20000172211014418900002";
    static final String TID_ONE = "E2801105200074E1C9B20001";
    static final String TID_TWO = "E2801105200074E1C9B20002";
    static final String USER = "0011223344556677";

    /** Makes the reader stand-in with two tags in its field and hands it to bindService. */
    static UhfReaderStandIn bindReader() {
        UhfReaderStandIn reader = new UhfReaderStandIn(20, (byte) 1, 0x00030102);
        reader.putTag(bytes(KILL_PASSWORD + ACCESS_PASSWORD), bytes("12343000" + EPC_ONE), bytes(TID_ONE), bytes(USER));
        reader.putTag(bytes(KILL_PASSWORD + ACCESS_PASSWORD), bytes("56783000" + EPC_TWO), bytes(TID_TWO), bytes(USER));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RfidManagerFactory.SERVICE_PACKAGE, "UhfService"), reader);
        return reader;
    }

    private static byte[] bytes(String hex) {
        return UhfReaderPlugin.hexToBytes(hex);
    }

    /** Attaches the plugin on a messenger that keeps each handler under its channel name. */
    static Map<String, MethodChannel.MethodCallHandler> attach(UhfReaderPlugin plugin) {
        Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        plugin.onAttachedToEngine(
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), handlers::put));
        shadowOf(Looper.getMainLooper()).idle();
        return handlers;
    }

    /**
     * Calls a method through the channel's name, as the Dart side does, lets the main thread run
     * for the plugin's longest wait and gives the reply.
     */
    static Object call(Map<String, MethodChannel.MethodCallHandler> handlers, String method, Map<String, ?> arguments) {
        Object[] reply = send(handlers, method, arguments);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return reply[0];
    }

    /** Calls a method through the channel's name and gives the reply that is in when the call returns. */
    static Object[] send(Map<String, MethodChannel.MethodCallHandler> handlers, String method, Map<String, ?> arguments) {
        Object[] reply = new Object[1];
        handlers.get(CHANNEL).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        return reply;
    }

    private static void print(Map<String, MethodChannel.MethodCallHandler> handlers, String method, Map<String, ?> arguments) {
        System.out.println(method + " -> " + call(handlers, method, arguments));
    }

    @Test
    public void run() {
        bindReader();
        Map<String, MethodChannel.MethodCallHandler> handlers = attach(new UhfReaderPlugin());
        System.out.println();
        print(handlers, "onInit", Map.of());
        print(handlers, "getTransmissionPower", Map.of());
        print(handlers, "setTransmissionPower", Map.of("nPower", 30));
        print(handlers, "setFrequency", Map.of("nArea", 2));
        print(handlers, "ReadEpc", Map.of());
        print(handlers, "queryData", Map.of());
        print(handlers, "clean", Map.of());
        print(handlers, "ReadEpcString", Map.of());
        print(handlers, "ReadTidString", Map.of());
        Map<String, Object> read = Map.of("spwd", ACCESS_PASSWORD, "epc", EPC_ONE, "membankByte", 3, "nSA", 0, "nDL", 2);
        print(handlers, "Readlable", read);
        print(handlers, "Writelable", Map.of("spwd", ACCESS_PASSWORD, "epc", EPC_ONE, "membank", 3, "nSA", 0, "nDL", 2,
                "writedata", "CAFE"));
        print(handlers, "Readlable", read);
        print(handlers, "lock", Map.of("password", ACCESS_PASSWORD, "PCandEPC", EPC_ONE, "MemBank", 3, "Action", 1));
        print(handlers, "kill", Map.of("password", KILL_PASSWORD, "PCandEPC", EPC_TWO));
        print(handlers, "ReadEpc", Map.of());
        print(handlers, "version", Map.of());
    }
}
