/*
 * Bridges a Flutter method channel to a UHF RFID reader: onAttachedToEngine registers the channel
 * and creates the manager, onMethodCall dispatches each named request, and onDetachedFromEngine
 * releases the manager. Inventory-style reads are asynchronous, so two callback objects write into
 * shared fields (epcList for ReadEpc, dataString for ReadEpcString and ReadTidString), and the
 * request replies after a fixed main-thread delay with whatever that field then holds. Tag reads,
 * writes, locks and kills call the reader synchronously with hex strings converted by hexToBytes.
 * Before those reader operations the reader is fetched again from the current manager, because the
 * version request replaces the manager.
 */
package app.rfid.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.uhf.reader.RfidManagerFactory;
import app.uhf.reader.UhfManager;
import app.uhf.reader.callback.UhfCallback;
import app.uhf.reader.callback.UhfServiceWrapper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * UHF reader plugin
 */
public class UhfReaderPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * Kept from the engine binding so the version request can create a fresh manager.
   */
  private Context context;
  boolean resultPending;
  /**
   * Static, so it is shared by every plugin instance; the initial 2 is what the version request
   * returns when no manager exists.
   */
  public static int version =2;
   /**
    * Replaced with rfidManager.getReader() at the start of each reader operation and by onInit;
    * null until then.
    */
   UhfServiceWrapper rfidReader = null;
   UhfManager rfidManager = null;
   /**
    * Flat list filled by epcCallback in pairs; created on attach and emptied only by the "clean"
    * request.
    */
   List<String> epcList = null;
  /**
   * Written by dataCallback and read by readEpcString and readTidString when their delay ends.
   */
  String dataString = "";


  /**
   * Example: the byte 0xF0 (-16 as a Java byte) gives 240; used to read the length prefix of a tag
   * response.
   */
  public static int toUnsigned(byte b) {
    return b & 0xff;
  }
  /**
   * The character's position in the digit string is its nibble value, so 'B' gives 11; callers
   * uppercase the input first so lowercase digits match.
   */
  private static byte parseChar(char hexChar){
    return (byte)"0123456789ABCDEF".indexOf(hexChar);
  }
  @SuppressLint("DefaultLocale")
  public static byte[] hexToBytes(String hex)
  {
    // Null or empty input yields null rather than an empty array.
    if(hex == null || hex.equals("")){
      return null;
    }
    hex = hex.toUpperCase();
    // Two characters make one byte, and integer division drops an odd trailing character: "ABC"
    // gives the single byte 0xAB.
    int length = hex.length() / 2;
    char[] hexChars = hex.toCharArray();
    byte[] b = new byte[length];
    for(int i = 0; i < length; i++){
      int pos = i * 2;
      // The high nibble is shifted left by 4 and ORed with the low one: "1F" gives 1<<4 | 15 =
      // 0x1F.
      b[i] = (byte)(parseChar(hexChars[pos]) << 4 | parseChar(hexChars[pos + 1]) );
    }
    return b;
  }
  @SuppressLint("DefaultLocale")
  public String bytesToHex(byte[] bytes, int offset,int len) {
    String str = "";
    // len is clamped to the bytes left after offset, so with 4 bytes, offset 0 and len 24 only 4
    // bytes are converted.
    if(len > (bytes.length - offset)){
      len = bytes.length - offset;
    }
    for (int i = 0; i < len; i++) {
      // Masking with 0xFF stops sign extension, so the byte -1 gives "ff"; a single digit is then
      // padded to two characters.
      String tmp = Integer.toHexString(bytes[i+offset] & 0xFF);
      if(tmp.length() == 1){
        tmp = "0" + tmp;
      }
      str += tmp.toUpperCase();
    }
    return str;
  }
  /**
   * 计算 mask
   *
   * @param bank      存储区
   * @param condition 操作类型
   */
  public int computeMaskFlags(byte bank, byte condition) {
    int mask = 0;
    switch (condition) {
      case 0x00:
        switch (bank) {
          case 0x00:
            mask = 1 << 19;
            break;
          case 0x01:
            mask = 1 << 17;
            break;
          case 0x02:
            mask = 1 << 15;
            break;
          case 0x03:
            mask = 1 << 13;
            break;
          case 0x04:
            mask = 1 << 11;
            break;
          default:
            break;
        }
        break;
      case 0x01:
        switch (bank) {
          case 0x00:
            mask = (1 << 19) | (1 << 8);
            break;
          case 0x01:
            mask = (1 << 17) | (1 << 6);
            break;
          case 0x02:
            mask = (1 << 15) | (1 << 4);
            break;
          case 0x03:
            mask = (1 << 13) | (1 << 2);
            break;
          case 0x04:
            mask = (1 << 11) | (1 << 0);
            break;
        }
        break;
      case 0x02:
        switch (bank) {
          case 0x00:
            mask = (1 << 19) | (1 << 9);
            break;
          case 0x01:
            mask = (1 << 17) | (1 << 7);
            break;
          case 0x02:
            mask = (1 << 15) | (1 << 5);
            break;
          case 0x03:
            mask = (1 << 13) | (1 << 3);
            break;
          case 0x04:
            mask = (1 << 11) | (1 << 1);
            break;
        }
        break;
      case 0x03:
        switch (bank) {
          case 0x00:
            mask = (1 << 19) | (1 << 18) | (1 << 9) | (1 << 8);
            break;
          case 0x01:
            mask = (1 << 17) | (1 << 16) | (1 << 7) | (1 << 6);
            break;
          case 0x02:
            mask = (1 << 15) | (1 << 14) | (1 << 5) | (1 << 4);
            break;
          case 0x03:
            mask = (1 << 13) | (1 << 12) | (1 << 3) | (1 << 2);
            break;
          case 0x04:
            mask = (1 << 11) | (1 << 10) | (1 << 1) | (1 << 0);
            break;
        }
        break;
    }
    return mask;
  }
  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // The channel name must match the one used on the Dart side, or calls never reach
    // onMethodCall.
    channel = new MethodChannel(binding.getBinaryMessenger(), "uhf_cilico_reader");
    channel.setMethodCallHandler(this);
    context=binding.getApplicationContext();
    // The factory result can be null, and most handlers check for that and reply with a fallback
    // value instead of touching the reader.
    rfidManager = RfidManagerFactory.create(context);
    epcList = new ArrayList<>();
    System.out.print("RFID 初始化！！");
  }

  /**
   * dataString holds the last pair; each string read clears it first, so it gives no earlier pair.
   */
  public void setDataPair(String epc, String data){
    // Example: epc "E200" with data "[30E200]" stores "E200/[30E200]".
    dataString = epc + "/" + data;
  }

  public void addEpcEntry(String epc, String rssi){
    // Each call appends two entries, so the list alternates epc and its second value: one read
    // gives [epc, raw].
    epcList.add(epc);
    epcList.add(rssi);
  }
  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // The handler is unregistered before the manager is released, so no request arrives while the
    // reader is shut down.
    channel.setMethodCallHandler(null);
    if (rfidManager != null) {
      rfidManager.release();
    }
  }

  /**
   * Feeds epcList for ReadEpc; only the first string of each delivered list is used.
   */
  UhfCallback epcCallback = new UhfCallback.UhfCallbackStub(){

    @Override
    public void onTagsRead(List<String> list) {
      if (list.size() > 0) {
        resultPending = false;
        String epcString = list.get(0);
        // Drops the first two characters to get the epc and stores the full string as its paired
        // value: "30E2001234" gives "E2001234" paired with "30E2001234".
        String epc = epcString.substring(2, epcString.length());
        addEpcEntry(epc, epcString);
      }
    }

    @Override
    public void onTagsDetected(List<String> list) {
      if (list.size() > 0) {
        resultPending = false;
        String epcString = list.get(0);
        String epc = epcString.substring(0, epcString.length() - 2);// 去掉末尾的两个字符
        // Detected tags are paired with the literal "true" instead of the raw string.
        addEpcEntry(epc, "true");
      }
    }
  };

  /**
   * Same parsing as epcCallback, but the result overwrites dataString, so when several callbacks
   * fire before the reply, the last one wins.
   */
  UhfCallback dataCallback = new UhfCallback.UhfCallbackStub() {
    @Override
    public void onTagsRead(List<String> list) {
      if (list.size() > 0) {
        resultPending = false;
        String epcString = list.get(0);
        String epc = epcString.substring(2, epcString.length());
        // The data part is the whole list rendered by toString, for example "[a, b]".
        String data = list.toString();
        setDataPair(epc, data);
      }
    }

    @Override
    public void onTagsDetected(List<String> list) {
      if (list.size() > 0) {
        resultPending = false;
        String epcString = list.get(0);
        String epc = epcString.substring(0, epcString.length()-2);// 去掉末尾的两个字符
        setDataPair(epc, "true");
      }
    }
  };

  public void readEpcString(MethodChannel.Result result){
    if(rfidManager!= null) {
      rfidReader = rfidManager.getReader();
    }
    if(rfidManager == null){
      result.success("data is empty!");
      return;
    }else{
      if(rfidManager!= null){
        // Cleared before starting inventory so the delayed reply can only show data from this
        // request.
        dataString = "";
        rfidReader.inventory(dataCallback);
      }
    }
    // The reply is whatever dataString holds after a fixed 150 ms wait, which leaves the main
    // thread free. If the callback has not fired by then, "data is empty!" is returned.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      result.success(dataString.length() == 0? "data is empty!" : dataString);
    }, 150);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "onInit":
        if(rfidManager == null){
          result.success(false);
        }else{
          // onInit replies with whether a manager exists and caches its reader.
          rfidReader = rfidManager.getReader();
          result.success(true);
        }
        break;
      case "version":{
        if(rfidManager!= null){
          int ver = rfidManager.getVersion();
          // Keeps bits 16 to 23 of the reported value: 0x030102 gives 3.
          version = (ver & 0xff0000) >> 16;
          // The manager is released right after the version is read, and the service bound again.
          rfidManager.release();
          rfidManager = RfidManagerFactory.create(context);
        }
        result.success(""+version);
      }
      break;
      case "getTransmissionPower": {
        getTransmissionPower(result);
      }
      break;
      case "setTransmissionPower":
        int power = call.argument("nPower");
        try {
          setTransmissionPower(power, result);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      case "ReadEpc": {
        if (rfidManager == null) {
          result.success(Collections.singletonList("data is empty!"));
          return;
        } else {
          rfidReader = rfidManager.getReader();
        }
        if (rfidManager != null) {
          // 需要添加epcCallback对象
          rfidReader.inventory(epcCallback);
        }
        // ReadEpc waits a fixed one second, with the main thread free, so inventory callbacks can
        // fill epcList before it is returned.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          // epcList is not cleared here, so the reply also holds entries from earlier ReadEpc
          // calls until "clean" is sent.
          result.success(epcList.size() == 0 ? Collections.singletonList("data is empty!") : epcList);
        }, 1000);
      }
      break;
      case "ReadTidString":
        readTidString(result);
        break;
      case "ReadEpcString":
        readEpcString(result);
        break;
      case "Readlable": {
        String spwd = call.argument("spwd");
        String epc = call.argument("epc");
        // These integer keys must be present; assigning a missing argument to an int throws when
        // it is unboxed.
        int membankByte = call.argument("membankByte");
        int nSA = call.argument("nSA");
        int nDL = call.argument("nDL");
        readLabel(result, spwd, epc, membankByte, nSA, nDL);
      }
      break;
      case "Writelable": {
        String spwd = call.argument("spwd");
        String epc = call.argument("epc");
        int membankWriteByte = call.argument("membank");
        int nSAWrite = call.argument("nSA");
        int nDLWrite = call.argument("nDL");
        String writeData = call.argument("writedata");
        try {
          writeLabel(spwd, epc, membankWriteByte, nSAWrite, nDLWrite, writeData, result);
        } catch (JSONException e) {
          // A JSONException from writeLabel is answered with a failure string, so the Dart call
          // still completes.
          result.success("写入失败");
        }
      }
      break;
      case "lock": {
        String spwd = call.argument("password");
        // The lock and kill requests use their own key names ("password", "PCandEPC") instead of
        // the "spwd" and "epc" used by the read and write requests.
        String epc = call.argument("PCandEPC");
        int membankLockByte = call.argument("MemBank");
        int operate = call.argument("Action");
        try {
          lockTag(spwd, epc, membankLockByte, operate, result);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      break;
      case "kill":
        String spwd = call.argument("password");
        String epc = call.argument("PCandEPC");
        try {
          killTag(spwd, epc, result);
        } catch (Exception e) {
          e.printStackTrace();
          // Any exception from killTag, including a null reader or bad input, is answered with -1.
          result.success(-1);
        }
        break;
      case "clean":
        try {
          epcList.clear();
          // clear always empties the list, so this branch replies true.
          if (epcList.size() == 0) {
            result.success(true); // ==0 => 清空了
          } else {
            result.success(false); // 不为空=>说明没有清空
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case "queryData":// 查询缓冲区数据接口
        try {
          if (epcList == null) {
            // Recreates the list when it is null, so a query made before attach returns an empty
            // list.
            epcList = new ArrayList<>();
          }
          result.success(epcList);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case "setFrequency":
        int area = call.argument("nArea");
        try {
          setFrequency(area,result);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * Same flow and 150 ms wait as readEpcString, but starts a TID read with the count 12 instead of
   * an inventory, sharing dataCallback and dataString.
   */
  public void readTidString(MethodChannel.Result result){
    if(rfidManager!= null) {
      rfidReader = rfidManager.getReader();
    }
    if(rfidManager == null){
      result.success("data is empty!");
      return;
    }else{
      if(rfidManager!= null){
        dataString = "";
        rfidReader.readTid(dataCallback,12);
      }
    }
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      result.success(dataString.length() == 0? "data is empty!" : dataString);
    }, 150);
  }

  public void readLabel(MethodChannel.Result result, String spwd, String epc, int membankByte, int nSA,int nDL){
    if(rfidManager!= null){
      rfidReader = rfidManager.getReader();
    }

    byte[]  pwd = hexToBytes(spwd);
    byte[]  epcbyte = hexToBytes(epc);
    byte membank = (byte)(membankByte);
    int nLenEPC = epc.length()+2;
    // Example: nDL 2 gives nLenRead 4; a 24-character epc gives nLenEPC 26 and a 30-byte response
    // buffer.
    int nLenRead = nDL*2;
    int nLen = nLenEPC+nLenRead;
    byte[] response = new byte[nLen];
    byte[] readdata = new byte[nLenRead];
    String str;
    if(rfidManager == null){
      result.success("读取失败");
      return;
    }else {
      if(rfidManager != null){
        int ret= rfidReader.readTag(pwd,epcbyte.length,epcbyte, membank
                , nSA,nDL,response,0,nLen);
        if(ret == 0) {
          bytesToHex(response, 0, nLen);
          if (nLen > nLenRead) {
            // The first response byte, read unsigned, is a length prefix; the data begins just
            // after it, so a prefix of 12 copies bytes 13 to 16.
            System.arraycopy(response, (toUnsigned(response[0]) + 1), readdata, 0, nLenRead);
          } else {
            System.arraycopy(response, (toUnsigned(response[0]) + 1), readdata, 0, nLen);
          }
          // bytesToHex clamps the length to readdata's size, so nLenRead + 16 still converts only
          // nLenRead bytes: 4 bytes become 8 hex characters.
          str = bytesToHex(readdata, 0, nLenRead + 16);
        }else{
          str="读取失败";
        }
        result.success(str);
      }
    }
  }

  public void writeLabel(String spwd, String epc, int membankWriteByte, int nSAWrite,
                         int nDLWrite, String writeData, MethodChannel.Result result)
          throws JSONException {

    if(rfidManager!= null){
      rfidReader = rfidManager.getReader();
    }
    byte[] pwd = hexToBytes(spwd);
    byte[] epcbyte = hexToBytes(epc);
    byte membankWrite = (byte) (membankWriteByte);
    int nLenWrite = nDLWrite * 2;
    byte[] writeByte = new byte[nLenWrite];
    byte[] writebytetemp = hexToBytes(writeData);
    // writeByte is sized from nDLWrite, so longer data is cut and shorter data is zero-padded:
    // nDLWrite 2 with "ABCD" sends AB CD 00 00.
    System.arraycopy(writebytetemp, 0, writeByte, 0,
            (writebytetemp.length > nLenWrite) ? nLenWrite : writebytetemp.length);
    String str;
    if (rfidManager == null) {
      result.success("err");
      return;
    } else {
      if(rfidManager!= null){
        // The length passed is the byte count nLenWrite, not the nDLWrite argument itself.
        int ret = rfidReader.writeTag(pwd, epcbyte.length, epcbyte, membankWrite,
                nSAWrite, nLenWrite, writeByte);
        if (ret == 0) {
          str = "OK";
        } else {
          str = "err";
        }
        result.success(str);
      }
    }
  }

  public void getTransmissionPower(MethodChannel.Result result) {
    int power = 0;
    if (rfidManager == null) {
      power = 0;
    } else {
      power = rfidManager.getTransmissionPower();
    }
    // Without a manager the reply is 0 rather than an error.
    result.success(power);
  }

  /**
   * 销毁标签 1）密码 2）要销毁的标签
   */

  public void killTag(String spwd, String epc, MethodChannel.Result result) {
    if(rfidManager!= null){
      rfidReader = rfidManager.getReader();
    }
    byte[] pwd = hexToBytes(spwd);
    // The epc is trimmed so surrounding spaces do not shift the hex pairs.
    byte[] epcbyte = hexToBytes(epc.trim());
    // The reader's return value is passed to Dart unchanged.
    result.success(rfidReader.killTag(pwd, epcbyte.length, epcbyte));
  }

  /**
   * 锁定标签 1）密码 2）要锁的标签 3）存储区 4）操作类型
   */

  public void lockTag(String spwd, String epc, Integer membankLockByte, Integer operate, MethodChannel.Result result)
          throws JSONException {

    if(rfidManager!= null){
      rfidReader = rfidManager.getReader();
    }
    // byteValue keeps only the low 8 bits of each Integer before the mask is built.
    int nMask = computeMaskFlags(membankLockByte.byteValue(), operate.byteValue());
    byte[] pwd = hexToBytes(spwd);
    byte[] epcbyte = hexToBytes(epc.trim());
    result.success(rfidReader.lockTag(pwd, epcbyte.length, epcbyte, nMask));
  }

  public void setFrequency(int area,MethodChannel.Result result) throws JSONException {
    // The area is narrowed to a byte, and the manager's return value is the reply.
    result.success(rfidManager.setFrequency((byte) area));
  }

  public void setTransmissionPower(Integer nPower, MethodChannel.Result result) throws JSONException {
    // The manager's return value is sent back as the reply.
    result.success(rfidManager.setTransmissionPower(nPower));
  }

}
