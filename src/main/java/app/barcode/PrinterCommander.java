/*
 * Frames commands into binary packets, writes them through a Transport and reads each reply into a
 * caller's buffer. Every command packet has the same layout: a fixed header, the command byte at
 * index 7, a 16-bit little-endian checksum at 8–9 summed over bytes 10 to the end, then the
 * fields. Most builders retry the write/read pair once on failure. The higher-level calls
 * (sendCommand, readStatus, readDeviceName) send through queryStatus into the shared receiveBuffer
 * and then inspect it; readStatus fills the Printer's address and height. setLink must be called
 * before any send, because the constructor leaves the link null.
 */
package app.barcode;

import android.graphics.Bitmap;

import com.telmeto.supvanlibrary.PrintingControlInfo.PrintParameter;

import app.printer.CommandCodec;
import app.printer.Printer;
import app.printer.ReplyCodec;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class PrinterCommander {
	// Protocol command codes
	public final byte cmdReset=	(byte)0x2e ;
	public final byte cmdB1=	(byte)0xb1 ;
	public final byte cmdB0=	(byte)0xb0 ;
	public final byte cmd58=	(byte)0x58 ;
	public final byte cmdB2=	(byte)0xb2 ;
	public final byte cmdQueryName=	(byte)0x16 ;
	public final byte cmdC5=	(byte)0xc5 ;
	public final byte cmdC6=	(byte)0xc6 ;
	public final byte cmd33=	(byte)0x33 ;
	public final byte cmdPrintData=	(byte)0x10 ;
	public final byte cmdStartPrint=	(byte)0x13 ;
	public final byte cmdBeginJob=	(byte)0x12 ;
	public final byte cmdStopPrint=	(byte)0x14 ;
	public final byte cmd30=	(byte)0x30 ;
	public final byte cmdDataBlocks=	(byte)0x5C ;
	public final byte cmdD0=	(byte)0xD0 ;
	public final byte cmdD1=	(byte)0xD1 ;
	public final byte cmdD2=	(byte)0xD2 ;
	public final byte cmd24=	(byte)0x24 ;
	public final byte cmd25=	(byte)0x25 ;
	public final byte cmd26=	(byte)0x26 ;
	public final byte cmd27=	(byte)0x27 ;

	public final byte cmdC9=	(byte)0xc9 ;
	public final byte cmd22=	(byte)0x22 ;
	public final byte cmd41=	(byte)0x41 ;
	public final byte cmd42=	(byte)0x42 ;
	public final byte cmd43=	(byte)0x43 ;
	public final byte cmd44=	(byte)0x44 ;
	public final byte cmd5A=	(byte)0x5A ;
	public final byte cmd18=	(byte)0x18 ;
	public final byte cmd17=	(byte)0x17 ;
	public final byte cmdD5=	(byte)0xd5 ;
	public final byte cmdD6=	(byte)0xd6 ;
	public final byte cmdD3=	(byte)0xd3 ;
	public final byte cmdBA=	(byte)0xba ;
	public final byte cmdB6=	(byte)0xb6 ;
	public final byte cmdSettings=	(byte)0x5d ;
	public final byte cmdBD=	(byte)0xbd ;
	public final byte cmdBE=	(byte)0xbe ;
	public final byte cmd60=	(byte)0x60 ;


	/**
	 * Not final, unlike the codes above. matchAck and readStatus compare reply byte 7 against it
	 * to recognise a status reply.
	 */
	public byte cmdQueryStatus=0x11;
	/**
	 * Shared reply area for sendCommand, sendCommandWithParam, readStatus and readDeviceName; each
	 * call overwrites it, so read its contents before the next call.
	 */
	public byte[] receiveBuffer = new byte[512];
	/**
	 * Volatile so a flag set by finish() on one thread is seen by a loop polling it on another.
	 */
	public volatile boolean finished = false;
	/**
	 * statusCode, label and count are only copied out by fillStatus; nothing in this class changes
	 * statusCode or count.
	 */
	public int statusCode = 0;
	public String label = "";
	public int count = 0;
	public Transport link;
	public Printer printer;

	/**
	 * The codecs are attached here because matchAck decodes status replies through
	 * printer.replyCodec.
	 */
	public PrinterCommander() {
		link = null;
		printer = new Printer();
		printer.replyCodec = new ReplyCodec();
		printer.commandCodec = new CommandCodec();
	}

	/**
	 * A reply is accepted when its command byte echoes cmd; for a status query, the address is
	 * cleared first and the whole reply is decoded into printer.
	 */
	private boolean matchAck(byte cmd){
		if((receiveBuffer[7])!= cmd) {
            return false;
        }

		if (receiveBuffer[7] == cmdQueryStatus){
			printer.setAddress(new byte[]{});
			printer.replyCodec.decode(receiveBuffer, printer);
		}
		return true;
	}

	/**
	 * Stops at the first zero byte or after len bytes, whichever comes first, so a NUL-padded
	 * field yields just its text.
	 */
	public String readAscii(byte []buffer,int offset,int len){
		StringBuilder builder = new StringBuilder();
		for (int i = offset;i< offset+len;i++){
			if (buffer[i]==0){
				break;
			}
			builder.append((char)buffer[i]);
		}
		return builder.toString();
	}

	/**
	 * Each byte becomes two hex digits followed by tag, and the whole result is upper-cased, tag
	 * included; bytes {0x0a, 0xff} with tag " " give "0A FF ".
	 */
	public String toHexString(byte[] buffer,int offset,int len,String tag){
		StringBuilder builder = new StringBuilder();
		for (int i = offset;i< offset+len;i++){
			String s = Integer.toHexString(buffer[i]&0xff);
			if (s.length()<2){
				builder.append(0);
			}
			builder.append(s);
			builder.append(tag);
		}
		return builder.toString().toUpperCase();
	}

	public void setLink(Transport link) {
		this.link = link;
	}

	public void setLabel(String value){
		label = value;
	}

	/**
	 * Does nothing unless all three builders are non-null; otherwise each builder is emptied and
	 * refilled, so callers can reuse them across polls.
	 */
	public void fillStatus(StringBuilder status,StringBuilder count,StringBuilder label){
		if (status !=null&&label!=null&&count!=null){
			if (status.length()>0){
				status.delete(0,status.length());
			}
			if (label.length()>0){
				label.delete(0,label.length());
			}
			if (count.length()>0){
				count.delete(0,count.length());
			}
			status.append(statusCode);
			label.append(this.label);
			count.append(this.count);
		}
	}

	/**
	 * The whole vector is converted before begin and len select the slice to write; an empty or
	 * null vector writes nothing.
	 */
	public void sendBytes(Vector<Byte> buffer,int begin,int len){
		if (buffer!=null&&buffer.size()>0){
			link.writeBytes(toByteArray(buffer),begin,len);
		}
	}

	public boolean finish(){
		finished = true;
		return true;
	}

	/**
	 * queryStatus puts the value into bytes 12–13 and reads into receiveBuffer; the reply must
	 * then echo cmd. For cmd33 no reply is read, so the zeroed buffer fails the match unless cmd
	 * is 0.
	 */
	public boolean sendCommand(byte cmd,int value){
		// Send query packet
		if(!queryStatus(cmd,value,receiveBuffer)){
			return false;
		}

		// Match Ack
		if (!matchAck(cmd)){
			return false;
		}
		return true;
	}

	/**
	 * Same as sendCommand but with two 16-bit fields and no retry (see sendQuery).
	 */
	public boolean sendCommandWithParam(byte cmd,int value,int param){
		// Send query packet
		if(!sendQuery(cmd,value,param,receiveBuffer)){
			return false;
		}

		// Match Ack
		if (!matchAck(cmd)){
			return false;
		}
		return true;
	}

	// Sends a 24-byte command packet and reads the reply; retries once on failure
	public boolean sendSetup(byte cmd,int skip,int offset,int mode,int gap,int black,int speed,int depress,byte [] buffer){
		boolean result = true;
		byte[] sendBuffer = new byte[24];
		// The length field 0x14 (20) is the packet size minus the four leading bytes, the same
		// rule sendText and sendData compute.
		sendBuffer[0] = 0x7E;
		sendBuffer[1] = (byte)0x5A;
		sendBuffer[2] = 0x14;
		sendBuffer[3] = 0x00;
		sendBuffer[4] = 0x10;
		sendBuffer[5] = 0x01;
		sendBuffer[6] = (byte)0xAA;
		sendBuffer[7] = cmd;
		sendBuffer[10] = (byte)skip;
		sendBuffer[11] = 0x01;
		sendBuffer[12] = (byte)offset;
		sendBuffer[13] = (byte)(offset>>8);
		sendBuffer[14] = (byte)mode;
		sendBuffer[15] = (byte)(mode>>8);
		sendBuffer[16] = (byte)gap;
		sendBuffer[17] = (byte)(gap>>8);
		sendBuffer[18] = (byte)black;
		sendBuffer[19] = (byte)(black>>8);
		sendBuffer[20] = (byte)speed;
		sendBuffer[21] = (byte)(speed>>8);
		sendBuffer[22] = (byte)depress;
		sendBuffer[23] = (byte)(depress>>8);
		int check = 0;
		// Checksum example: bytes 10..23 summing to 300 store 0x2C at index 8 and 0x01 at index 9;
		// bits above 16 are dropped.
		for (int i = 10; i < sendBuffer.length; ++i) {
			check += sendBuffer[i]&0xff;
		}
		sendBuffer[8] = (byte)check;
		sendBuffer[9] = (byte)(check>>8);
		result= link.write(sendBuffer);

		// On a failed write or read the identical packet is sent once more; a second failure is
		// returned as false.
		if(result){
			result = link.read(buffer);
		}
		if(!result){
			result = link.write(sendBuffer);
			if(result){
				result = link.read(buffer);
			}
		}
		return result;
	}

	// Sends a 25-byte command packet and reads the reply; retries once on failure
	public boolean sendConfig(byte cmd,int sizeV,int sizeH,int feed,int pageLength,byte[] buffer,byte param){
		boolean result = false;
		byte[] sendBuffer = new byte[25];
		sendBuffer[0] = 0x7E;
		sendBuffer[1] = (byte)0x5A;
		// Bytes 21–24 stay zero; they are still counted in the checksum and length but add nothing
		// to the sum.
		sendBuffer[2] = (byte)0x15;  // 21
		sendBuffer[3] = (byte)0x00;
		sendBuffer[4] = (byte)0x10;
		sendBuffer[5] = (byte)0x01;
		sendBuffer[6] = (byte)0xAA;
		sendBuffer[7] = cmd;
		sendBuffer[10] = (byte)0;
		sendBuffer[11] = (byte)1;
		sendBuffer[12] = (byte)sizeV;
		sendBuffer[13] = (byte)(sizeV>>8);
		sendBuffer[14] = (byte)sizeH;
		sendBuffer[15] = (byte)(sizeH>>8);
		sendBuffer[16] = (byte)feed;
		sendBuffer[17] = (byte)(feed>>8);
		sendBuffer[18] = (byte)pageLength;
		sendBuffer[19] = (byte)(pageLength>>8);
		sendBuffer[20] = (byte)param;

		int check = 0;
		for (int i = 10; i < sendBuffer.length; ++i) {
			check += sendBuffer[i]&0xff;
		}
		sendBuffer[8] = (byte)check;
		sendBuffer[9] = (byte)(check>>8);
		result= link.write(sendBuffer);
		if(result){
			result = link.read(buffer);
		}
		if(!result){
			result = link.write(sendBuffer);
			if(result){
				result = link.read(buffer);
			}
		}
		return result;
	}

	/**
	 * Only the low 8 bits of width are sent; length and param each take two little-endian bytes.
	 */
	public boolean sendDimensions(byte cmd,int width,int length,int param,byte[] buffer){
		boolean result = false;
		byte[] sendBuffer = new byte[17];
		sendBuffer[0] = 0x7E;
		sendBuffer[1] = (byte)0x5A;
		sendBuffer[2] = (byte)0x0D;
		sendBuffer[3] = (byte)0x00;
		sendBuffer[4] = (byte)0x10;
		sendBuffer[5] = (byte)0x01;
		sendBuffer[6] = (byte)0xAA;
		sendBuffer[7] = cmd;
		sendBuffer[10] = (byte)0;
		sendBuffer[11] = (byte)1;
		sendBuffer[12] = (byte)((width)&0xff);
		sendBuffer[13] = (byte)((length)&0xff);
		sendBuffer[14] = (byte)(((length)&0xff00)>>8);
		sendBuffer[15] = (byte)((param)&0xff);
		sendBuffer[16] = (byte)(((param)&0xff00)>>8);
		int check = 0;
		for (int i = 10; i < sendBuffer.length; ++i) {
			check += sendBuffer[i]&0xff;
		}
		sendBuffer[8] = (byte)check;
		sendBuffer[9] = (byte)(check>>8);

		result= link.write(sendBuffer);
		if(result){
			result = link.read(buffer);
		}
		if(!result){
			result = link.write(sendBuffer);
			if(result){
				result = link.read(buffer);
			}
		}
		return result;
	}

	// Sends a 32-bit value and one byte; no retry
	public boolean sendAddress(byte cmd,int sizeV,int sizeH,byte[] buffer){
		boolean result = false;
		byte[] sendBuffer = new byte[17];
		sendBuffer[0] = 0x7E;
		sendBuffer[1] = (byte)0x5A;
		sendBuffer[2] = (byte)0x0D;
		sendBuffer[3] = (byte)0x00;
		sendBuffer[4] = (byte)0x10;
		sendBuffer[5] = (byte)0x01;
		sendBuffer[6] = (byte)0xAA;
		sendBuffer[7] = cmd;
		sendBuffer[10] = (byte)0;
		sendBuffer[11] = (byte)1;
		sendBuffer[12] = (byte)((sizeV)&0xff);
		sendBuffer[13] = (byte)(((sizeV)&0xff00)>>8);
		sendBuffer[14] = (byte)(((sizeV)&0xff0000)>>16);
		sendBuffer[15] = (byte)(((sizeV)&0xff000000)>>24);
		sendBuffer[16] = (byte)sizeH;

		int check = 0;
		for (int i = 10; i < sendBuffer.length; ++i) {
			check += sendBuffer[i]&0xff;
		}
		sendBuffer[8] = (byte)check;
		sendBuffer[9] = (byte)(check>>8);
		result= link.write(sendBuffer);

		if(result){
			result = link.read(buffer);
		}
		return result;
	}

	// Command 0x33 is sent without waiting for a reply
	public boolean queryStatus(byte cmd,int index,byte[] buffer){
		boolean result = false;
		// The buffer is zeroed first so a failed or skipped read leaves no stale reply for
		// matchAck or readStatus to accept.
		Arrays.fill(buffer,(byte)0);
		byte[] sendBuffer = new byte[16];
		sendBuffer[0] = 0x7E;
		sendBuffer[1] = (byte)0x5A;
		sendBuffer[2] = (byte)0x0C;
		sendBuffer[3] = (byte)0x00;
		sendBuffer[4] = (byte)0x10;
		sendBuffer[5] = (byte)0x01;
		sendBuffer[6] = (byte)0xAA;
		sendBuffer[7] = cmd;
		sendBuffer[10] = (byte)0;
		sendBuffer[11] = (byte)1;
		sendBuffer[12] = (byte)index;
		sendBuffer[13] = (byte)(index>>8);
		int check = 0;
		for (int i = 10; i < sendBuffer.length; ++i) {
			check += sendBuffer[i]&0xff;
		}
		sendBuffer[8] = (byte)check;
		sendBuffer[9] = (byte)(check>>8);
		result= link.write(sendBuffer);
		// For cmd33 the result is just the write outcome, and buffer stays all zero.
		if (cmd == cmd33){
			return result;
		}

		if(result){
			result = link.read(buffer);
		}
		if(!result){
			result = link.write(sendBuffer);
			if(result){
				result = link.read(buffer);
			}
		}
		return result;
	}

	/**
	 * Example: value 0x0102 and param 3 give bytes 10..15 = 00 01 02 01 03 00, so the checksum
	 * bytes are 07 00. This builder does not clear buffer and does not retry.
	 */
	public boolean sendQuery(byte cmd,int value,int param,byte[] buffer){
		boolean result = false;
		byte[] sendBuffer = new byte[16];
		sendBuffer[0] = 0x7E;
		sendBuffer[1] = (byte)0x5A;
		sendBuffer[2] = 0x0C;
		sendBuffer[3] = 0x00;
		sendBuffer[4] = 0x10;
		sendBuffer[5] = 0x01;
		sendBuffer[6] = (byte)0xAA;
		sendBuffer[7] = cmd;
		sendBuffer[10] = (byte)0;
		sendBuffer[11] = (byte)1;
		sendBuffer[12] = (byte)value;
		sendBuffer[13] = (byte)(value>>8);
		sendBuffer[14] = (byte)param;
		sendBuffer[15] = (byte)(param>>8);
		int check = 0;
		for (int i = 10; i < sendBuffer.length; ++i) {
			check += sendBuffer[i]&0xff;
		}
		sendBuffer[8] = (byte)check;
		sendBuffer[9] = (byte)(check>>8);
		result= link.write(sendBuffer);

		if(result){
			result = link.read(buffer);
		}
		return result;
	}

	public boolean sendText(byte cmd,String name,byte[] buffer){
		boolean result = false;
		// The payload slot holds one byte per char of name, taken from name's encoding in the
		// platform default charset.
		byte[] sendBuffer = new byte[12+name.length()];
		sendBuffer[0] = 0x7E;
		sendBuffer[1] = (byte)0x5A;
		sendBuffer[2] = (byte)(sendBuffer.length-4);
		sendBuffer[3] = (byte)((sendBuffer.length-4)>>8);
		sendBuffer[4] = 0x10;
		sendBuffer[5] = 0x01;
		sendBuffer[6] = (byte)0xAA;
		sendBuffer[7] = cmd;
		sendBuffer[10] = (byte)0;
		sendBuffer[11] = (byte)1;
		for (int i = 0; i <name.length() ; i++) {
			sendBuffer[12+i] = name.getBytes()[i];
		}
		int check = 0;
		for (int i = 10; i < sendBuffer.length; ++i) {
			check += sendBuffer[i]&0xff;
		}
		sendBuffer[8] = (byte)check;
		sendBuffer[9] = (byte)(check>>8);
		result= link.write(sendBuffer);
		if(result){
			result = link.read(buffer);
		}
		if(!result){
			result = link.write(sendBuffer);
			if(result){
				result = link.read(buffer);
			}
		}
		return result;
	}

	// Wraps the payload in a command packet whose length field follows the payload size
	public boolean sendData(byte cmd,byte[] payload,byte[] buffer){
		boolean result = false;
		byte[] sendBuffer = new byte[12+payload.length];
		sendBuffer[0] = 0x7E;
		sendBuffer[1] = (byte)0x5A;
		sendBuffer[2] = (byte)((sendBuffer.length-4)&0xff);
		sendBuffer[3] = (byte)((sendBuffer.length-4)>>8);
		sendBuffer[4] = 0x10;
		sendBuffer[5] = 0x01;
		sendBuffer[6] = (byte)0xAA;
		sendBuffer[7] = cmd;
		sendBuffer[10] = (byte)0;
		sendBuffer[11] = (byte)1;
		System.arraycopy(payload,0,sendBuffer,12,payload.length);
		int check = 0;
		for (int i = 10; i < sendBuffer.length; ++i) {
			check += sendBuffer[i]&0xff;
		}
		sendBuffer[8] = (byte)check;
		sendBuffer[9] = (byte)(check>>8);
		result= link.write(sendBuffer);
		if(result){
			result = link.read(buffer);
		}
		if(!result){
			result = link.write(sendBuffer);
			if(result){
				result = link.read(buffer);
			}
		}
		return result;
	}

	public boolean readInfo(StringBuilder model,StringBuilder name,
							StringBuilder software,StringBuilder hardware,
							StringBuilder mac,StringBuilder ip){
		return false;
	}

	public boolean printPages(List<Bitmap> images, PrintParameter printParameter, boolean reorder){
		return false;
	}

	/**
	 * Type 0 sends one 512-byte write, so the time argument has no effect here.
	 */
	public boolean transfer(byte[] buffer,byte[] reply,boolean wait){
		return transferBlocks(buffer,reply,wait,0,1);
	}

	// Sends a data packet of packageSize bytes; without wait, pauses instead of reading a reply
	public boolean transferChunk(byte[] sendbyte,byte[] reply,boolean wait,int packageSize){
		byte[] sendBuffer = new byte[packageSize];
		boolean result = false;
		// Unlike command packets, data packets carry no command byte or checksum; the caller's
		// bytes start at index 6 and must fit in packageSize - 6, or arraycopy throws.
		sendBuffer[0] = 0x7e;
		sendBuffer[1] = 0x5a;
		// 0x01FC is 508, which is 512 minus 4; the other branch writes 236, which matches the size
		// rule only when packageSize is 240.
		if(packageSize==512) {
			sendBuffer[2] = (byte) 0xfc;
			sendBuffer[3] = 0x01;
		}else {
			sendBuffer[2] = (byte) 0xec;
			sendBuffer[3] = 0x00;
		}
		sendBuffer[4] = 0x10;
		sendBuffer[5] = 0x02;
		System.arraycopy(sendbyte,0,sendBuffer,6,sendbyte.length);
		result = link.write(sendBuffer);
		if(result){
			if (wait){
				result = link.read(reply);
			} else {
				// Without a reply to wait for, a fixed 50 ms pause spaces out consecutive packets;
				// reply is left untouched.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	// Sends a 512-byte data packet, either whole or (type 1) as four 128-byte pieces
	public boolean transferBlocks(byte[] sendByte, byte[] reply, boolean wait,int type,int time){
		byte[] sendBuffer = new byte[512];
		boolean result = false;
		sendBuffer[0] = 0x7e;
		sendBuffer[1] = 0x5a;
		sendBuffer[2] = (byte) 0xfc;
		sendBuffer[3] = 0x01;
		sendBuffer[4] = 0x10;
		sendBuffer[5] = 0x02;
		// sendByte may hold at most 506 bytes; the rest of the 512-byte packet stays zero.
		System.arraycopy(sendByte,0,sendBuffer,6,sendByte.length);
		// Type 1 writes the packet as four consecutive 128-byte slices. When time is 1, it pauses
		// 10 ms before each slice and stops at the first failed write, and the remaining slices
		// are not sent.
		if(type==1) {
			byte [] sendBuffer1=new byte[128];
			for (int i = 0; i < 4; i++) {
				Arrays.fill(sendBuffer1,(byte)0);
				System.arraycopy(sendBuffer,i*128,sendBuffer1,0,128);
				if(time==1) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				result = link.write(sendBuffer1);
				if(!result){
					break;
				}
			}
		}else {
			result = link.write(sendBuffer);
		}
		if(result){
			if (wait){
				result = link.read(reply);
			} else {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Unboxes each element, so a null element throws NullPointerException; an empty vector gives
	 * an empty array.
	 */
	public byte[] toByteArray(Vector<Byte> buffer){
		byte[] result = new byte[buffer.size()];
		if (buffer.size() > 0){
			for (int i =0;i<buffer.size();i++){
				result[i] = buffer.get(i);
			}
		}
		return result;
	}

	 public int getStatusCode(){
		return 0;
	}

	/**
	 * Same digits as toHexString but with no separator; readStatus joins two calls to build a
	 * big-endian hex number.
	 */
	public String toHexUpper(byte[] buffer ,int offset,int len){
		StringBuilder builder = new StringBuilder();
		for (int i = offset;i< offset+len;i++){
			String s = Integer.toHexString(buffer[i]&0xff);
			if (s.length()<2){
				builder.append(0);
			}
			builder.append(s);
		}
		return builder.toString().toUpperCase();
	}

	public void sendAll(Vector<Byte> data){
		sendBytes(data,0,data.size());
	}
	
	/**
	 * The reply must carry the status-query code at byte 7 whatever cmd was sent, and its checksum
	 * over bytes 10–25 must match bytes 8–9. Only then are the address and height taken from it.
	 */
	public boolean readStatus(byte cmd){
		byte[] address = new byte[4];
		// Send query packet
		if(!queryStatus(cmd,0,receiveBuffer)){
			return false;
		}

		// Match Ack
		if (!(receiveBuffer[7] == cmdQueryStatus)){
			return false;
		}

		int checkSum = 0;
		for(int i=10;i<=25;i++){
			checkSum+=receiveBuffer[i]&0xff;
		}

		if((receiveBuffer[8]&0xff)+(receiveBuffer[9]&0xff)*256!=checkSum){
			return false;
		}

		// Copy address bytes
		address[0] = receiveBuffer[14 ];
		address[1] = receiveBuffer[15 ];
		address[2] = receiveBuffer[16 ];
		address[3] = receiveBuffer[17 ];
		printer.setAddress(address);
		
		try {
		 // Bytes 24 (low) and 25 (high) form a little-endian value in thousandths: 0x3A at 24 and
		 // 0x30 at 25 give "303A" = 12346, i.e. 12.346. Formatting with Locale.ENGLISH keeps the
		 // decimal point parseable, so height becomes 12.35.
		 String  heightHex = toHexUpper(receiveBuffer,25,1)+toHexUpper(receiveBuffer,24,1);
		double height = new BigInteger(heightHex,16).doubleValue()/1000;
		String heightText =  String.format(Locale.ENGLISH, "%.2f",height);
		printer.height = Float.parseFloat(heightText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

	public void sendReset(){
		sendCommand(cmdReset,0);
	}

	public  String readDeviceName(){
        if(queryStatus(cmdQueryName,0,receiveBuffer)){
            if(receiveBuffer[7]!=cmdQueryName){
                return "";
            }
            // Bytes 2–3 give the packet length minus 4, and the name runs from byte 22 to the end,
            // so its size is that field + 4 - 22. A field of 32 yields 14 bytes. The short cast
            // turns fields above 32767 negative, which the range check then rejects, as it does
            // names that would overrun the 512-byte buffer.
            int len=(short) ((receiveBuffer[3]&0xff)*256+(receiveBuffer[2]&0xff))-18;
            if(len<0||len>receiveBuffer.length-22){
                return "";
            }
            byte[] nameBytes=new byte[len];
            System.arraycopy(receiveBuffer,22,nameBytes,0,len);
            return readAscii(nameBytes,0,nameBytes.length);
        }

        return "";
    }
}
