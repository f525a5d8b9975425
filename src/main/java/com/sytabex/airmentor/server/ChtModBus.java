/*
 * Keeps a TCP client connection to a proxy whose host, port and retry delay come from the
 * "CHTProxy" preferences, registers with it, and answers Modbus TCP read requests (function codes
 * 0x03 and 0x04) with register values built from app, location and per-device preferences.
 * connection() starts or stops the link, and each SocketThread connects, reads bytes on its own
 * thread, splits them into requests and runs a CommandRunnable for each one in turn on that same
 * thread. When a thread ends, it posts keepConnectionRunnable on the main-looper Handler, and
 * keepConnection builds a new SocketThread while connect is still true. Connection state is shown
 * in a single ongoing notification. The connect, quickRetry, retryTimeout and socket fields are
 * shared between the caller of connection(), the main looper and the socket threads.
 */
package com.sytabex.airmentor.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.sytabex.airmentor.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class ChtModBus {
	 /**
	  * Digit lookup for bytesToHex: a nibble value 0..15 indexes its uppercase hex character.
	  */
	 protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	 /**
	  * Whether the link should be kept up; set by connection() and checked by keepConnection,
	  * which does nothing once it is false.
	  */
	 Boolean connect=false;
	 /**
	  * When true, an ending SocketThread reschedules after quickRetryTimeout instead of
	  * retryTimeout; cleared after a successful connect and on a server error code other than 1 or
	  * 100.
	  */
	 Boolean quickRetry=false;
	 /**
	  * Delay before a reconnect attempt; the 30 s default is replaced by the "retryTimeout"
	  * preference whenever a SocketThread is created.
	  */
	 long retryTimeout=30*1000;
	 long quickRetryTimeout=1*1000;
	 /**
	  * Host of the most recently constructed SocketThread, shown in the notification title.
	  */
	 String proxyAddress;
	 final static String TAG="ChtModBus";
	 /**
	  * Current connection thread or null; set by connection() and keepConnection, and cleared by a
	  * thread at the end of its run only if it is still the current one.
	  */
	 SocketThread socket;

	 /**
	  * Big-endian framing helpers: the 6-byte request prefix is transaction id, protocol id and
	  * length, and the 9-byte response header adds unit id, function code and byte count.
	  */
	 static  class  ModBusPackageUtils{
		 final static public int REQUEST_HEADER_SIZE=6;
		 final static public int RESPONSE_HEADER_SIZE=9;
		 /**
		  * Frame length is the length field at bytes 4-5 (the count of bytes after it) plus 6, so
		  * a length field of 00 06 gives 12; returns -1 if fewer than 6 bytes are present.
		  */
		 public static int getPackageSize(byte[] data)
		 {
			 if(data.length < REQUEST_HEADER_SIZE)return -1;
			 return ((data[4]&0xFF)<<8 ) + (data[5]&0xFF) +REQUEST_HEADER_SIZE;
		 }

		 // float is sent word-swapped: low word first, then high word
		 public static void packFloat(List<Byte> arraysResponse, float value ){
			 // Example: 1.0f is 3F 80 00 00 in big-endian order and is appended as 00 00 3F 80,
			 // filling two registers.
			 ByteBuffer bb = ByteBuffer.allocate(4);
			 bb.order(ByteOrder.BIG_ENDIAN);
			 bb.putFloat(value);
			 bb.position(0);
			 byte[] ba=bb.array();
			 if(ba.length>=4){
				 arraysResponse.add(ba[2]);
				 arraysResponse.add(ba[3]);
				 arraysResponse.add(ba[0]);
				 arraysResponse.add(ba[1]);
			 }else{
				 arraysResponse.add((byte)0);
			 }
		 }


		 /**
		  * Appends the low 16 bits of value, high byte first, e.g. 300 gives 01 2C; larger or
		  * negative values are sent modulo 65536.
		  */
		 public static void packUnsignedShort(List<Byte> arraysResponse,int value){
			 arraysResponse.add((byte)((value >> 8) & 0xff));
			 arraysResponse.add((byte)(value & 0xff));
		 }
		 public static int unpackUnsignedShort(byte[] data,int index)
		 {
			 // Returns -1 unless both bytes at index and index+1 lie inside data.
			 if(data.length <= (index+1) )return -1;
			 int value=((data[index]&0xFF)<<8)+(data[index+1]&0xFF);
			 return value;
		 }
		 /**
		  * Reads four bytes big-endian as an unsigned value in a long, e.g. 00 00 00 64 gives 100;
		  * returns -1 if fewer than four bytes remain from index.
		  */
		 public static long unpackUnsignedInt(byte byteCommand[], int index) {
			 if (byteCommand.length > index + 3)
				 return ((long) (byteCommand[index] & 0xff) << 24)
						 + ((byteCommand[index + 1] & 0xff) << 16)
						 + (((byteCommand[index + 2] & 0xff) << 8))
						 + (byteCommand[index + 3] & 0xff);
			 return -1;

		 }
	 }
	 /**
	  * One parsed request frame, holding its own copy of the frame bytes so the receive buffer can
	  * be shifted after parsing.
	  */
	 static class  ModBusPackage
	 {
		  public int slaveId;
		  public byte slaveAddress;
		  public byte functionCode;
		  public int startAddress;
		  public int numOfData;
		  public byte data[];
		  public ModBusPackage(byte byteCommand[])
		  {
			  // Copies exactly one frame, since getPackageSize reads the length field and leaves
			  // out bytes of any following request; the read loop only builds a package once the
			  // frame is at least 8 bytes, so data[6] and data[7] exist.
			  data= Arrays.copyOf(byteCommand,ModBusPackageUtils.getPackageSize(byteCommand));
			  slaveId=ModBusPackageUtils.unpackUnsignedShort(data,0);
			  slaveAddress=data[6];
			  functionCode=data[7];
			  // Start address and count are parsed only for read functions whose frame holds the 4
			  // bytes after the function code (12 bytes in all); otherwise both stay 0 and no
			  // registers are produced.
			  if((functionCode == 0x03 || functionCode == 0x04 ) && (data.length>=ModBusPackageUtils.REQUEST_HEADER_SIZE+2+4 ))
			  {
				  // Register address comes from bytes 8-9 and the count from bytes 10-11, capped
				  // at 127, so a request for 200 registers is answered with 127 (254 bytes).
				  startAddress= ModBusPackageUtils.unpackUnsignedShort(data,8);
				  // the response byte count is a single byte, two bytes per register
				  numOfData=Math.min(ModBusPackageUtils.unpackUnsignedShort(data,10), 0xFF/2);
			  }
		  }
		  /**
		   * Echoes the first 8 request bytes (ids, length, unit id, function code), rewrites the
		   * length, puts the payload size at offset 8 and appends the payload; e.g. 4 payload
		   * bytes give a 13-byte frame with length field 7 and byte count 4.
		   */
		  public  byte[] createResponse(List<Byte> arraysResponse)
		  {
			  int sizeResponse=arraysResponse.size()+ModBusPackageUtils.RESPONSE_HEADER_SIZE;
			  //pack slaveAddress and functionCode;
			  byte[] bbResponse=new byte[sizeResponse];

			  for(int i=0;i<8;i++)
			  {
				  bbResponse[i]=data[i];
			  }
			  long followingBytes=sizeResponse-6L;
			  bbResponse[4]=(byte)(0xFF&(followingBytes>>8));
			  bbResponse[5]=(byte)(0xFF&(followingBytes));

			  bbResponse[8]= (byte)  arraysResponse.size();
			  for(int i=0;i<arraysResponse.size();i++)
			  {
				  bbResponse[i+ModBusPackageUtils.RESPONSE_HEADER_SIZE]=arraysResponse.get(i);
			  }

			  return  bbResponse;
		  }
	 }
	 /**
	  * Captures the Context, main-looper Handler and NotificationManager that the other methods
	  * use, so it must run before keepConnection or any notification update can work.
	  */
	 public void connection(boolean connect,Context context)
	 {
		 this.connect=connect;
		 this.context=context;
		 handler = new Handler(context.getMainLooper());
		 notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 // Closing an existing socket makes its thread schedule keepConnection. quickRetry
		 // shortens that delay to quickRetryTimeout. It is set first: the thread reads it as soon as the
		 // socket closes.
		 if(this.connect)
		 {
			 if(socket!=null)
			 {
				 quickRetry=true;
			 	socket.close();

			 }
			 else
			 {
				 // First start: host, port and retry delay are read from preferences, and a stored
				 // nonzero lastErrorCode is reset to 0 before the thread starts.
				 SharedPreferences cht=context.getSharedPreferences("CHTProxy", Context.MODE_MULTI_PROCESS);
				 String desAddress=cht.getString("proxyIP", "cm.ien.net.tw");
				 int desPort=cht.getInt("proxyPort",10502);
				 socket=new SocketThread(desAddress,desPort);
				 this.retryTimeout=cht.getLong("retryTimeout",30*1000);
				 if(cht.getLong("lastErrorCode",0) !=0){
					 SharedPreferences.Editor editor=cht.edit();
					 editor.putLong("lastErrorCode",0);
					 editor.apply();
				 }
				 Thread thread=new Thread(socket);
				 thread.start();
			 }

		 }
		 else{
			 // When stopping, the thread still posts keepConnectionRunnable as it ends, but
			 // keepConnection then does nothing because connect is false.
			 if(socket!=null)
			 {
				 socket.close();
				 socket=null;
			 }
			 updateNotificationManager(false,"","");
		 }
	 }

	 Context context;
	 Handler handler;
	 /**
	  * Posted on the main-looper Handler by ending or failing connections; each poster removes any
	  * pending copy first, so only one reconnect is queued at a time.
	  */
	 Runnable keepConnectionRunnable=new Runnable() {
		 @Override
		 public void run() {
				keepConnection();
		 }
	 };
	 /**
	  * Runs on the main looper. It starts a new SocketThread with freshly read preferences only
	  * when connect is true and there is no current thread or that thread reports not connected; a
	  * live thread is left alone.
	  */
	 public void keepConnection(){
		 if(this.connect)
		 {
			 if(socket==null || !socket.isConnected())
			 {
				 Log.i(TAG,"Socket not connet, rebuild connect.");
				 SharedPreferences cht=context.getSharedPreferences("CHTProxy", Context.MODE_MULTI_PROCESS);
				 String desAddress=cht.getString("proxyIP", "cm.ien.net.tw");
				 int desPort=cht.getInt("proxyPort",10502);
				 socket=new SocketThread(desAddress,desPort);
				 this.retryTimeout=cht.getLong("retryTimeout",30*1000);
				 if(cht.getLong("lastErrorCode",0) !=0){
					 SharedPreferences.Editor editor=cht.edit();
					 editor.putLong("lastErrorCode",0);
					 editor.apply();
				 }
				 Thread thread=new Thread(socket);
				 thread.start();
			 }else{
				 Log.i(TAG, "Socket still alive");
			 }
		 }
	 }

	 /**
	  * Fixed notification id, so each update replaces the previous notification and cancel removes
	  * it.
	  */
	 final static int ID=99998;
	 NotificationManager notificationManager=null;

	 /**
	  * Does nothing until connection() has set notificationManager; enable shows an ongoing
	  * notification titled with proxyAddress, with message as text and info as content info, and
	  * false cancels it.
	  */
	 public void updateNotificationManager(boolean enable,String message,String info){
		 if(notificationManager!=null){
			 if(enable){
				 Notification.Builder builder = new Notification.Builder(context);
				 builder.setSmallIcon(R.drawable.app_notification_icon)
						 .setContentTitle("CHT IEN:"+proxyAddress)
						 .setContentText(message)
						 .setContentInfo(info)
						 .setOngoing(true)
						 .setAutoCancel(false);
				 Notification notification = builder.build();
				 notificationManager.notify(ID, notification);
			 }else{
				 notificationManager.cancel(ID);
			 }

		 }
	 }

	 /**
	  * Answers one request on the reading thread, since run is called directly; only functions
	  * 0x03 and 0x04 get a reply, and any other function code is logged and ignored.
	  */
	 class  CommandRunnable implements Runnable
	 {
		 public CommandRunnable(ModBusPackage modBusPackage){
			this.modBusPackage=modBusPackage;
		 }
		 ModBusPackage modBusPackage;
		 @Override
		 public void run() {
			 // One calendar per request in Asia/Taipei time; the app branch reads the current time
			 // from it, while the device branch resets it to the device's TICK.
			 Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
			 Log.i(TAG,"Get Command:"+bytesToHex(modBusPackage.data));

			if (modBusPackage.functionCode == 0x03 || modBusPackage.functionCode == 0x04){
				// The high byte of the start address selects the target: 0 means the app's own
				// registers, 1..255 the N-th bound device, and the low byte is then the register
				// within it; e.g. 0x0213 reads register 19 of the second bound device.
				int high=(modBusPackage.startAddress>>8)&0xFF;
				List<Byte> arraysResponse=new ArrayList<Byte>();
				if(high == 0) {
					for(int i=0;i<modBusPackage.numOfData;i++)
					{
						int index=modBusPackage.startAddress+i;
						// Register 1 counts the addresses in "BleAddresses" whose DEVICE_<address>
						// preferences have bind set to true; a missing set gives 0.
						if (index==1){
							// get device number
							int deviceNumber=0;
							SharedPreferences globalPreference=context.getSharedPreferences("GLOBAL",Context.MODE_MULTI_PROCESS);
							Set<String> deviceSet= globalPreference.getStringSet("BleAddresses", null);
							if(deviceSet!=null)
							{
									Iterator<String> it=deviceSet.iterator();
									while(it.hasNext()){
									String deviceAddress=it.next();
									SharedPreferences deviceSPref=context.getSharedPreferences("DEVICE_" + deviceAddress, Context.MODE_MULTI_PROCESS);
									if(deviceSPref!=null && deviceSPref.getBoolean("bind",false))
										deviceNumber++;
								}
							}
							ModBusPackageUtils.packUnsignedShort(arraysResponse, deviceNumber);
						}
						else if (index==2){
							ModBusPackageUtils.packUnsignedShort(arraysResponse, 30);
						}
						else if(index==3){
							ModBusPackageUtils.packUnsignedShort(arraysResponse, 1);
						}
						else if(index==4){
							ModBusPackageUtils.packUnsignedShort(arraysResponse, 1);
						}
						else if(index==5){
							try{
								// Register 5 is the app's versionCode, or 0 if the package lookup
								// fails.
								PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
										context.getPackageName(), 0);
								ModBusPackageUtils.packUnsignedShort(arraysResponse, packageInfo.versionCode);
							}catch (PackageManager.NameNotFoundException nameEx){
								ModBusPackageUtils.packUnsignedShort(arraysResponse,0);

							}
						}
						else if(index==6){
							// Registers 6-7 hold latitude as a word-swapped float (default 100),
							// sent only when register 7 is also requested, with i advanced past
							// it; a request ending at register 6 gets 0, and one starting at 7
							// gets 0 from the final else.
							if(i+1 < modBusPackage.numOfData){
								SharedPreferences globalPreference=context.getSharedPreferences("GLOBAL",Context.MODE_MULTI_PROCESS);
								float lat=globalPreference.getFloat("latitude", 100);
								ModBusPackageUtils.packFloat(arraysResponse,lat);
								++i;
							}else{
								ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
							}

						}
						else if(index==8){
							// Registers 8-9 hold longitude in the same way, with default 100 and
							// the same fallbacks.
							if(i+1 < modBusPackage.numOfData){
								SharedPreferences globalPreference=context.getSharedPreferences("GLOBAL",Context.MODE_MULTI_PROCESS);
								float lng=globalPreference.getFloat("longitude", 100);
								ModBusPackageUtils.packFloat(arraysResponse,lng);
								++i;
							}else{
								ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
							}

						}
						else if(index >=10 && index <=15)
						{
							// Registers 10-15 are year, month (+1 because Calendar.MONTH is
							// zero-based), day, hour, minute and second.
							if(index==10)
								ModBusPackageUtils.packUnsignedShort(arraysResponse,  calendar.get(Calendar.YEAR));
							else if(index==11)
								ModBusPackageUtils.packUnsignedShort(arraysResponse, calendar.get(Calendar.MONTH)+1);
							else if(index==12)
								ModBusPackageUtils.packUnsignedShort(arraysResponse, calendar.get(Calendar.DAY_OF_MONTH));
							else if(index==13)
								ModBusPackageUtils.packUnsignedShort(arraysResponse, calendar.get(Calendar.HOUR_OF_DAY));
							else if(index==14)
								ModBusPackageUtils.packUnsignedShort(arraysResponse, calendar.get(Calendar.MINUTE));
							else if(index==15)
								ModBusPackageUtils.packUnsignedShort(arraysResponse, calendar.get(Calendar.SECOND));
							else
								ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
						}
						else
							ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
					}

				}
				else
				{

					// get device in order
					int deviceIndex=0;
					// Walks the address set in its iteration order, counting only bound devices,
					// and stops at the one whose 1-based count equals the high byte; if none
					// matches, deviceAddress stays null and every requested register is answered
					// 0.
					String deviceAddress=null;
					SharedPreferences deviceSPref=null;
					SharedPreferences globalPreference=context.getSharedPreferences("GLOBAL",Context.MODE_MULTI_PROCESS);
					Set<String> deviceSet= globalPreference.getStringSet("BleAddresses", null);
					if(deviceSet!=null)
					{
						Iterator<String> it=deviceSet.iterator();
						while(it.hasNext()){
							String ts_deviceAddress=it.next();
							SharedPreferences ts_dev=context.getSharedPreferences("DEVICE_" + ts_deviceAddress, Context.MODE_MULTI_PROCESS);
							if(ts_dev!=null){
									if(ts_dev.getBoolean("bind",false))
								{
									deviceIndex++;
									if(deviceIndex==high)
									{
										deviceAddress=ts_deviceAddress;
										deviceSPref=ts_dev;
										break;
									}
								}
							}
						}
					}
					// Only the low byte of the start address is the register number within the
					// device.
					int startAddress= modBusPackage.startAddress &0xFF;
					for(int i=0;i<modBusPackage.numOfData;i++)
					{
						int index=startAddress+i;

						if(deviceAddress==null)
						{
							ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
						}
						else	if (index==2){
							ModBusPackageUtils.packUnsignedShort(arraysResponse, 30);
						}
						else	if (index==3){
							ModBusPackageUtils.packUnsignedShort(arraysResponse, 10);
						}
						else	if (index==4){
							// Register 4 is 2 when the device's SKU string is "SKU2" in any letter
							// case, otherwise 1.
							int iSKU=1;
							String SKUstr = deviceSPref.getString("SKU", "SKU1");
							if (SKUstr.equalsIgnoreCase("SKU2")) {
								iSKU=2;
							}
							ModBusPackageUtils.packUnsignedShort(arraysResponse, iSKU);
						}
						else	if (index==5 || index==6){
							// Registers 5 and 6 come from the dotted version string with
							// non-digits removed from each part: 5 is the first part and 6 the
							// last, so "v1.2.15" gives 1 and 15; an empty part fails to parse and
							// 0 is sent.
							boolean needResponseZero=true;
							String strVersion=deviceSPref.getString("version","");
							strVersion=strVersion.trim();
							String [] versionList=strVersion.split("\\.");
							for(int i2=0;i2<versionList.length;i2++)
							{
								String strV=versionList[i2];
								int len=strV.length();
								StringBuffer sbV=new StringBuffer();
								for(int i3=0;i3<len;i3++)
								{
									char c=strV.charAt(i3);
									if(Character.isDigit(c))
									{
										sbV.append(strV.charAt(i3));
									}
								}
								versionList[i2]=sbV.toString();
							}
							if(index==5 && versionList.length>0)
							{
								try {
									int head = Integer.valueOf(versionList[0]);
									ModBusPackageUtils.packUnsignedShort(arraysResponse,head);
									needResponseZero=false;
								}catch (Exception ex){}
							}
							if(index==6 && versionList.length>0)
							{
								try {
									int tail = Integer.valueOf(versionList[versionList.length-1]);
									ModBusPackageUtils.packUnsignedShort(arraysResponse,tail);
									needResponseZero=false;
								}catch (Exception ex){}
							}
							if(needResponseZero)
								ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
						}
						else if (index >=10 && index <=12){
							boolean  needResponseZero=true;
							// Registers 10-12 carry the colon-separated address as hex byte pairs:
							// for "AA:BB:CC:DD:EE:FF", 10 is AA BB, 11 is CC DD and 12 is EE FF;
							// too few parts give 0.
							String [] deviceList=deviceAddress.trim().split(":");
							if(index==10 && deviceList.length>=2)
							{
								try {
									arraysResponse.add((byte)Integer.parseInt(deviceList[0],  16));
									arraysResponse.add((byte)Integer.parseInt(deviceList[1], 16));
									needResponseZero =false;
								}catch (Exception ex){}
							}
							if(index==11 && deviceList.length>=4)
							{
								try {
									arraysResponse.add((byte)Integer.parseInt(deviceList[2],  16));
									arraysResponse.add((byte)Integer.parseInt(deviceList[3], 16));
									needResponseZero =false;
								}catch (Exception ex){}
							}
							if(index==12 && deviceList.length>=6)
							{
								try {
									arraysResponse.add((byte)Integer.parseInt(deviceList[4],  16));
									arraysResponse.add((byte)Integer.parseInt(deviceList[5], 16));
									needResponseZero =false;
								}catch (Exception ex){}
							}
							if(needResponseZero)
								ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
						}
						else if (index >=13 && index <=18)
						{
							// Registers 13-18 give the device's TICK millisecond timestamp as
							// year, month, day, hour, minute and second in Asia/Taipei time; a
							// TICK of 0 sends 0.
							long tick=deviceSPref.getLong("TICK",0);
							calendar.setTimeInMillis(tick);
							if(tick==0){
								ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
							}
							else if(index==13)
								ModBusPackageUtils.packUnsignedShort(arraysResponse,  calendar.get(Calendar.YEAR));
							else if(index==14)
								ModBusPackageUtils.packUnsignedShort(arraysResponse, calendar.get(Calendar.MONTH)+1);
							else if(index==15)
								ModBusPackageUtils.packUnsignedShort(arraysResponse, calendar.get(Calendar.DAY_OF_MONTH));
							else if(index==16)
								ModBusPackageUtils.packUnsignedShort(arraysResponse, calendar.get(Calendar.HOUR_OF_DAY));
							else if(index==17)
								ModBusPackageUtils.packUnsignedShort(arraysResponse, calendar.get(Calendar.MINUTE));
							else if(index==18)
								ModBusPackageUtils.packUnsignedShort(arraysResponse, calendar.get(Calendar.SECOND));
							else
								ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
						}
						else if (index >=19 && index <=25)
						{
							try {
								// Registers 19-23 are stored readings rounded to integers, e.g. a
								// PM25 of 12.6 sends 13; any exception while reading sends 0.
								if (index==19)
								    //int IAQ
									ModBusPackageUtils.packUnsignedShort(arraysResponse, Math.round(deviceSPref.getFloat("IAQ", 0)));
								else if (index==20)
									//int PM25
									ModBusPackageUtils.packUnsignedShort(arraysResponse, Math.round(deviceSPref.getFloat("PM25",0)));
								else if (index==21)
									//int PM10
									ModBusPackageUtils.packUnsignedShort(arraysResponse, Math.round(deviceSPref.getFloat("PM10", 0)));
								else if (index==22)
									//int CO2
									ModBusPackageUtils.packUnsignedShort(arraysResponse, Math.round(deviceSPref.getFloat("CO2",0)));
								else if (index==23)
									//int TVOC
									ModBusPackageUtils.packUnsignedShort(arraysResponse, Math.round(deviceSPref.getFloat("TVOC", 0)));
								else if (index==24)
									//int TEM
								{
									// Temperature is offset by 40 and scaled by 10, so 23.5 gives
									// 635; a stored 0 is sent as 0, not 400.
									float tem =deviceSPref.getFloat("TEM",0);
									if(tem!=0)
										tem = (40.0F + tem) * 10.0F;
									ModBusPackageUtils.packUnsignedShort(arraysResponse,  Math.round(tem));
								}
								else if (index==25)
									//int HUM
								{
									// Humidity is scaled by 10, so 55.2 gives 552; a stored 0
									// stays 0.
									float hum=deviceSPref.getFloat("HUM",0);
									if(hum!=0)
										hum=hum*10.0F;
									ModBusPackageUtils.packUnsignedShort(arraysResponse,  Math.round(hum));
								}
								else
									ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
							}catch(Exception ex)
							{
								ModBusPackageUtils.packUnsignedShort(arraysResponse,0);
							}
						}
						else
							ModBusPackageUtils.packUnsignedShort(arraysResponse,0);

					}
				}
				byte [] bbResponse=modBusPackage.createResponse(arraysResponse);
				// Writes through the current SocketThread's stream; on a write failure, a
				// reconnect is queued after retryTimeout in place of any pending one.
				OutputStream out=socket.getOutputStream();
				try {
					Log.i(TAG, "Response:" + bytesToHex(bbResponse));
					out.write(bbResponse);
					out.flush();
				}catch (IOException exDataCommunicate){
					exDataCommunicate.printStackTrace();
					Log.e(TAG, "Response Write FAILED:" + exDataCommunicate.toString());
					updateNotificationManager(true,"Lost connextion.","");
					exDataCommunicate.printStackTrace();
					// try reconnect CHT
					handler.removeCallbacks(keepConnectionRunnable);
					handler.postDelayed(keepConnectionRunnable, retryTimeout);

				}
			}
		 }
	 }
	 /**
	  * Writes "Message\r\n" to the current connection and reposts itself every 5 s on the Handler,
	  * so once posted it repeats until removed; write errors are only printed.
	  */
	 public	Runnable runnableSendMessage= new Runnable() {
		 @Override
		 public void run() {
			 String strOut="Message\r\n";
			 OutputStream out=socket.getOutputStream();
			 if(out!=null)
			 {
				 try {
					 out.write(strOut.getBytes());
					 out.flush();
				 }catch (IOException ex){
					 ex.printStackTrace();
				 }

			 }
			 handler.postDelayed(runnableSendMessage,5000);
		 }
	 };
	 /**
	  * Carries a server error code from an 0xF0 frame; toString returns only the message, which
	  * SocketThread shows in the notification.
	  */
	 class CMException extends Exception{
		 private static final long serialVersionUID = -707244385236636984L;
		 Long errorCode;
		 String errorMessage;
		 public CMException(String message,Long error) {
			 errorCode=error;
			 errorMessage=message;
		 }

		 public String toString()
		 {
			 return errorMessage;
		 }
		 public long getErrorCode()
		 {
			 return errorCode;
		 }
	 }
	 /**
	  * Owns one connection attempt: run connects, registers, then reads and answers requests until
	  * stopped or failed, then queues the next keepConnection.
	  */
	 class SocketThread implements Runnable
	 {

		 String address;
		 int port;
		 public SocketThread(String desAddress,int desPort){
			 this.address=desAddress;
			 this.port=desPort;
			 // Sets the outer proxyAddress so the notification title shows this host.
			 proxyAddress=address;
		 }
		 boolean stopProcess;
		 /**
		  * Setting stopProcess and closing the socket makes a blocked read in run fail or the loop
		  * end, after which run reschedules keepConnection.
		  */
		 public void close()
		 {
			 Log.i(TAG,"CLOSE CHT Connection");
			 stopProcess=true;
			 try {
				 socket.close();
			 }catch (IOException e){
				 e.printStackTrace();
				 Log.e(TAG, "CLOSE CHT Connection" + e.toString());
			 }
		 }
		 Socket socket;
		 /**
		  * False when no socket exists yet, after stopProcess is set, or once the socket is
		  * closed.
		  */
		 public boolean isConnected(){
			 if(this.socket==null||this.stopProcess)
				return false;
			 return !socket.isClosed();
		 }
		 /**
		  * Returns null when no socket exists or the stream cannot be obtained; the latter also
		  * updates the notification and queues a reconnect after retryTimeout.
		  */
		 public OutputStream getOutputStream(){
			OutputStream out=null;
			if(socket!=null){
			 try {
				 out = socket.getOutputStream();
			 } catch (IOException e) {
				updateNotificationManager(true,"Lost connextion.",e.toString());
				 e.printStackTrace();
				 // try reconnect CHT
				 handler.removeCallbacks(keepConnectionRunnable);
				 handler.postDelayed(keepConnectionRunnable, retryTimeout);
			 }
			}
			 return out;
		 }

		 public void run() {
			 updateNotificationManager(true,"Try to connect.",this.address+":"+String.valueOf(this.port));
			 Log.i(TAG,"Try to connect->"+this.address+":"+String.valueOf(this.port));
			 // Connect times out after 3 s; reads time out after 5 s, which the loop treats as a
			 // quiet period rather than a failure.
			 socket=new Socket();
			  SocketAddress socketAddress = new InetSocketAddress(this.address, this.port);
			 boolean bRebuidConnect=true;
			 try {
				 socket.setKeepAlive(true);
				 socket.setSoTimeout(5*1000);
				 socket.setTcpNoDelay(true);
				 socket.connect(socketAddress, 3000);
				 Log.i(TAG,"Connect to->"+this.address+":"+String.valueOf(this.port));
				 OutputStream out = socket.getOutputStream();
				 // get register
				 SharedPreferences cht=context.getSharedPreferences("CHTProxy", Context.MODE_MULTI_PROCESS);
				 // Sends "+register:<value>;" with the value from the "register" preference before
				 // any request is read.
				 String regStr=cht.getString("register", "0020B1EW0Y7A1450");
				 regStr="+register:"+regStr+";";
				 out.write(regStr.getBytes());
				 Log.i(TAG, "Send register->" + regStr);

				 updateNotificationManager(true,"Connected","");
				 // Once registered, the loop is enabled and quickRetry is cleared, so a later loss
				 // waits the full retryTimeout.
				 stopProcess=false;
				 quickRetry=false;
				 // Reads land in byteRead and are appended to byteCommand, which holds up to 512
				 // bytes of unanswered input; bytes beyond that in one read are dropped.
				 byte byteRead[]=new byte[512];
				 byte byteCommand[]=new byte[512];
				 int commandSize=0;
				 while (!stopProcess ) {
					 try {
						Log.i(TAG, "Waiting command -- " + commandSize + "," + stopProcess);
						 int len = socket.getInputStream().read(byteRead);
						 Log.i(TAG, "Get Byte -- " + len);
						 // A read returning -1 (end of stream) or 0 ends the connection as lost.
						 if(len<=0)
						 {
							 throw new IOException("Lost connection");
						 }
						 int i = 0;
						 while (i < len && commandSize<byteCommand.length) {
							 byteCommand[commandSize] = byteRead[i];
							 commandSize++;
							 i++;
						 }
						 Log.i(TAG, "Get Byte -- :" + bytesToHex(byteCommand,commandSize));
						 // Several requests can arrive in one read, so each complete one is answered in turn.
						 while(commandSize>=ModBusPackageUtils.REQUEST_HEADER_SIZE){
							 int packageLength= ModBusPackageUtils.getPackageSize(byteCommand);
							 // A frame length under 8 (no room for unit id and function code) or
							 // over the 512-byte buffer cannot be a valid frame, so all buffered
							 // bytes are discarded; e.g. a length field of 1 gives 7 and drops the
							 // buffer.
							 if(packageLength<ModBusPackageUtils.REQUEST_HEADER_SIZE+2 || packageLength>byteCommand.length){
								 commandSize=0;
							 }
							 else if(commandSize>=packageLength){
								 //create one ModBus Package
								 ModBusPackage modBusPackage=new ModBusPackage(byteCommand);
								 // Function code 0xF0 is a server error frame with a 4-byte code
								 // at offset 8: codes 1 and 100 end the link as an ordinary loss,
								 // while others become a CMException, are saved as lastErrorCode
								 // and retried at the normal delay.
								 if(modBusPackage.functionCode== (byte)0XF0)
								 {
									 long errorCode= ModBusPackageUtils.unpackUnsignedInt(byteCommand,8);
									 socket.close();

									 if(errorCode==1 || errorCode==100 )
										 throw new IOException("Lost connection:Server error"+String.valueOf(errorCode));
									 else
										 throw new CMException ("Lost connection:Server error:"+String.valueOf(errorCode),errorCode);

								 }
								 // Runs on this thread, so the next buffered request is parsed
								 // only after this reply is written.
								 Runnable cmdRunable= new CommandRunnable(modBusPackage);
								 cmdRunable.run();
								 // The bytes after this request are the start of the next one.
								 commandSize-=packageLength;
								 System.arraycopy(byteCommand,packageLength,byteCommand,0,commandSize);
							 }
							 else break;
						 }
					 }
					 catch (SocketTimeoutException ex){
						 Log.i(TAG, "SocketTimeoutException -> " + ex.toString());
						 // After 5 s without data, any partial frame is discarded so the next
						 // bytes start a new one.
						 commandSize=0;
					 }
					 // Checked after every read or timeout, so close() from another thread ends
					 // the loop even when no read failed.
					 if(socket.isClosed())
					 {
						 Log.i(TAG, "socket.isClosed");
						 throw new IOException("Lost connection");
					 }
					 if(!socket.isConnected())
					 {
						 Log.i(TAG, "!socket.isConnected");
						 throw new IOException("Lost connection");
					 }
				 }

			 } catch (IOException e) {
				 updateNotificationManager(true,"Lost connect.",e.toString());
				 Log.e(TAG, "Connect Failed(IOException):" + e.toString());
			 }catch (CMException ex){
				 updateNotificationManager(true, ex.toString(), "");

				 SharedPreferences cht=context.getSharedPreferences("CHTProxy", Context.MODE_MULTI_PROCESS);
				 SharedPreferences.Editor editor=cht.edit();
				 editor.putLong("lastErrorCode", ex.getErrorCode());
				 editor.apply();
				 quickRetry=false;
			 }
			 catch (Exception e) {
				 updateNotificationManager(true,"Lost connect--Exception",e.toString());
				 Log.e(TAG, "Connect Failed(Exception):" + e.toString());
			 }

			 // After the loop ends or fails, a reconnect is queued: after quickRetryTimeout when
			 // connection() requested a restart that is not yet cleared, otherwise after
			 // retryTimeout.
			 if(bRebuidConnect)
			 {
				 long timeout=retryTimeout;
				 if(quickRetry) {
					 timeout=quickRetryTimeout;
					 Log.i(TAG, "Quick retry");
				 }
				 handler.removeCallbacks(keepConnectionRunnable);
				 handler.postDelayed(keepConnectionRunnable,timeout);
			 }
			 stopProcess=true;
			 if(!socket.isClosed()) {
				 try {
					 socket.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
			 // Clears the outer reference only if no newer SocketThread has replaced this one, so
			 // keepConnection then sees no current thread and builds a new one.
			 if(ChtModBus.this.socket==this)
				 ChtModBus.this.socket=null;
		 }
	 }


	 /**
	  * Formats bytes as uppercase hex pairs, each followed by a space, for logging; e.g. {0x0A,
	  * (byte)0xFF} gives "0A FF ".
	  */
	 public static String bytesToHex(byte[] bytes ) {
		 StringBuffer sbHex = new StringBuffer();
		 char[] hexChars = new char[bytes.length * 2];
		 for ( int j = 0; j < bytes.length ; j++ ) {
			 int v = bytes[j] & 0xFF;
			 sbHex.append( hexArray[v >>> 4]);
			 sbHex.append( hexArray[v & 0x0F]);
			 sbHex.append( " ");
			 hexChars[j * 2] = hexArray[v >>> 4];
			 hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		 }
		 return sbHex.toString();
	 }
	 /**
	  * Same format for only the first size bytes, such as the filled part of the receive buffer.
	  */
	 public static String bytesToHex(byte[] bytes,int size) {
		 StringBuffer sbHex = new StringBuffer();
		 char[] hexChars = new char[bytes.length * 2];
		 for ( int j = 0; j < bytes.length && j< size; j++ ) {
			 int v = bytes[j] & 0xFF;
			 sbHex.append( hexArray[v >>> 4]);
			 sbHex.append( hexArray[v & 0x0F]);
			 sbHex.append( " ");
			 hexChars[j * 2] = hexArray[v >>> 4];
			 hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		 }
		 return sbHex.toString();
	 }
}
