/*
 * Keeps a TCP link to a device over two sockets, one streaming length-prefixed image frames and
 * one carrying framed command packets, and finds devices by UDP broadcast. connect() closes any
 * old link and starts ConnectThread, which opens both sockets, starts ImageThread and
 * CommandThread, sends a first request, and posts CONNECT or DISCONNECT to the handler given to
 * setHandler. Requests go out one at a time through WriteThread, each armed with a TimeOutTask
 * that CommandThread cancels when a valid packet arrives. A read failure or a timeout sets the
 * shared error flag, posts SOCKET_ERROR and calls close(). Received images are copied into the
 * static image_data buffer, and UPDATE_IMAGE tells other code to read them.
 */
package com.renleza;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class MSS_Service extends Service {
	public static final String READ_IMAGE_DATA = "com.MSS.action.READ_IMAGE_DATA";
	public static final String READ_COMMAND_PACKET = "com.MSS.action.READ_COMMAND_PACEKT";
	public static final String CONNECT_STATE = "com.MSS.action.CONNECT_STATE";
	public static final String SOCKET_ERROR = "Socket_Error";
	public static final String CONNECT = "Connect";
	public static final String PACKET = "Packet";
	public static final int ALIVE_PORT = 8041;
	public static final int COMMAND_PORT = 8051;
	public static final int IMAGE_PORT = 8061;

	/**
	 * Length and bytes of the latest delivered image. image_data gets 150000 bytes in onCreate,
	 * and ImageThread fills it only while mDecoding is false, so a reader that sets mDecoding
	 * while it uses the buffer keeps it from being overwritten.
	 */
	public static int image_size;
	public static byte[] image_data;
	public static boolean BROADCAST = false;
	/**
	 * Milliseconds a request waits for a valid command packet before the link is dropped.
	 */
	public final int TIME_OUT = 1500;
	/**
	 * Device address for both TCP sockets, taken from the mss.ip system property, with a fixed
	 * default.
	 */
	public final String IP = System.getProperty("mss.ip", "192.168.10.1");
	/**
	 * A command frame is a six-byte header (start byte first, body length at index 5), then the
	 * body, then a two-byte tail.
	 */
	public final int HEADER_SIZE = 6;
	public final int TAIL_SIZE = 2;
	public final int BODY_SIZE_POS = 5;
	/**
	 * Keeps both read loops running; close() clears it.
	 */
	boolean mReadFlag = false;

	Socket mImageSock, mCommandSock;
	/**
	 * Shared by both read threads and the timeout task so that one failure is reported once;
	 * connect() resets it only on success.
	 */
	static boolean error;
	public static boolean mLive, mDecoding;
	InputStream mCommandIS = null;
	OutputStream mCommandOS = null;
	InputStream mImageIS = null;
	/**
	 * Non-null while a request is waiting for its reply; sendReqSetPacket arms it and refuses to
	 * send while it is set.
	 */
	Timer mTimer = null;
	private final IBinder mBinder = new MSS_ServiceBinder();
	Handler mHandler;
	
	// UDP..
	DatagramSocket send_socket, receive_socket;
	DatagramPacket sendpacket, receivepacket;
	ThreadMSSDevice udp_thread = null;
	// Thread...
	CommandThread threadReadCommand = null;
	ImageThread threadReadImg = null;
	ConnectThread threadConnect = null;
	/**
	 * Starts as a thread that has not been started, so isAlive() is false and the first send is
	 * allowed.
	 */
	WriteThread threadWrite = new WriteThread();
	
	public class MSS_ServiceBinder extends Binder {
		MSS_Service getService() {
			return MSS_Service.this;
		}
	}	

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/*********************UDP Broadcast*************************
	 * device discovery
	 ********************************************************/
	class ThreadMSSDevice extends Thread {
		
		@Override
		public void run() {
			// A discovery reply must begin with these two bytes.
			byte[] ack = { (byte)'M', (byte)'S' };
			byte[] buf = null;
			
			int send_cnt = 0;

			try {
				// Ten rounds. Each receive waits at most 500 ms (set in connectUDP), and a timeout
				// is an IOException that only moves on to the next round.
				for(int i=0; i<10 && !isInterrupted(); i++) {
					try {
						String strMsg = "";
						// Up to five REQ datagrams are sent, 200 ms apart. A timed-out receive
						// skips the increment below, so a silent round counts once and a round
						// with any datagram counts twice. After an accepted reply the count is
						// pushed past the limit, so later rounds only listen.
						if( send_cnt < 5 ) {
							sleep( 200 );
							send_socket.send( sendpacket );
							send_cnt++;
						}
						receive_socket.receive(receivepacket);
						buf = receivepacket.getData();		// check ack packet
						String str = receivepacket.getAddress().toString();
						Log.d( "UDP", str );

						int k = 0;
						for (; k < ack.length; k++) {
							if (ack[k] != buf[k])
								break;
						}
						// A reply counts only if it starts with "MS"; its text up to a newline,
						// followed by the sender's address, goes to the handler as GET_IP.
						if (k == ack.length) {
							String strIP = receivepacket.getAddress().toString();
							// buf is the 7-byte receive buffer from connectUDP, so the reply text
							// is at most 7 characters.
							for( k=0; k<buf.length; k++ ) {
								if( buf[k] == 0x0A )
									break;
								strMsg += (String.format("%c", buf[k]));
							}
							strMsg += ( strIP );
							Log.d( "Receive", "ACK Received address : "
									+ strIP);
							if (mHandler != null) {
								Message msg = Message.obtain();
								msg.what = packetCommand.GET_IP;
								msg.obj = strMsg;
								mHandler.sendMessage(msg);
								send_cnt = 5;
							}
						}
						send_cnt++;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
	}

	/*******************************************************
	 * UDP close
	 ********************************************************/
	public void closeUDP() {
		// Interrupting stops the search at its next sleep or loop check, and closing the receive
		// socket below also breaks a pending receive.
		if (udp_thread != null && udp_thread.isAlive()) {
			udp_thread.interrupt();
			udp_thread = null;
		}

		if (send_socket != null && !send_socket.isClosed()) {
			send_socket.close();
			send_socket = null;
			sendpacket = null;
		}

		if (receive_socket != null && !receive_socket.isClosed()) {
			receive_socket.close();
			receive_socket = null;
			receivepacket = null;
		}

		System.gc();
		Log.d("UDP", "close");
		
	}

	/*******************************************************
	 * UDP connect
	 ********************************************************/
	public void connectUDP( String IP ) {
		// A null IP does nothing. Otherwise any previous search is torn down first, so local port
		// 11000 can be bound again.
		if (IP != null) {
			closeUDP();

			try {
				InetAddress address = InetAddress.getByName( IP );
				send_socket = new DatagramSocket();
				send_socket.setBroadcast(true);

				byte buf[] = { (byte) 'R', (byte) 'E', (byte) 'Q' };
				// Requests go to port 11000 at the given address; broadcast is enabled, so this
				// may be a broadcast address.
				sendpacket = new DatagramPacket(buf, buf.length, address, 11000);

				// Replies are expected on local port 11000, in a 7-byte buffer, with a 500 ms
				// receive timeout.
				receive_socket = new DatagramSocket(11000);
				receive_socket.setBroadcast(true);

				byte str[] = new byte[7];
				receivepacket = new DatagramPacket(str, str.length);
				receive_socket.setSoTimeout(500);

				udp_thread = new ThreadMSSDevice();
				udp_thread.start();

				Log.d("UDP", "Start");

			} catch (Exception ex) {

				ex.printStackTrace();

			}
		}
	}

	/********************************************************
	 * event
	 ********************************************************/
	@Override
	public void onCreate() {
		// Resets the static flags, because they outlive a single service instance.
		mLive = false;
		mDecoding = false;
		MSSConnect.CONNECT = false;
		image_data = new byte[150000];
	}

	public void connect() {
		// Drops any existing link on the caller's thread (close() sleeps 200 ms), then runs the
		// new attempt on its own thread.
		close();
		
		threadConnect = new ConnectThread();
		threadConnect.start();
	}
	
	class ConnectThread extends Thread {
		public void run() {
			long t = System.currentTimeMillis();
			
			// Waits up to 3000 ms for each socket, and stores the result in the shared connection
			// flag before the read threads start.
			MSSConnect.CONNECT = connect(IP, IMAGE_PORT, COMMAND_PORT, 3000);
			if( MSSConnect.CONNECT ) {
				mReadFlag = true;
				threadReadImg = new ImageThread();
				threadReadImg.start();

				threadReadCommand = new CommandThread();
				threadReadCommand.start();
			}
			
			// Pads the attempt to at least 500 ms. A 120 ms connect sleeps 380 ms; one of 500 ms
			// or more does not sleep.
			t = 500 - (System.currentTimeMillis() - t);
			if(t < 0) t = 0;
			
			try {
				sleep(t);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if( mHandler != null ) {
				if( MSSConnect.CONNECT ) {
					try {
						// The first request is sent once the read threads are running, then
						// CONNECT reports success; DISCONNECT reports failure.
						sendReqSetPacket(packetCommand.CATEGORY_PAGE, packetCommand.PAGE_MAIN, null, (byte)0);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(packetCommand.CONNECT);
				} else {
					mHandler.sendEmptyMessage(packetCommand.DISCONNECT);
				}
			}
			Log.d("Thread", "connect exit");
		}
	}

	@Override
	public void onDestroy() {
		close();
		image_data = null;
	}

	/*
	 * Socket Connect
	 */
	private boolean connect(String strIP, int iport1, int iport2, int wait_time) {
		// Opens the image socket first, then the command socket. If either fails, close() tears
		// down whatever was opened and false is returned.
		boolean bRet = false;

		if (strIP != null) {

			try {
				mImageSock = new Socket();
				SocketAddress addr_img = new InetSocketAddress(strIP, iport1);
				mImageSock.setTcpNoDelay(true);
				mImageSock.connect(addr_img, wait_time);
				if (mImageSock.isConnected())
					mImageIS = mImageSock.getInputStream();

				mCommandSock = new Socket();
				SocketAddress addr_command = new InetSocketAddress(strIP, iport2);
				mCommandSock.setTcpNoDelay(true);
				mCommandSock.connect(addr_command, wait_time);
				if (mCommandSock != null ) {
					if (mCommandSock.isConnected()) {
						mCommandIS = mCommandSock.getInputStream();
						mCommandOS = mCommandSock.getOutputStream();
					}
				}

				// Clears the error flag only after both sockets are up, which lets the read
				// threads report failures again.
				error = false;
				bRet = true;

			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.d("network", "UnknownHostException : " + e.toString());
				close();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("network", "IOException : " + e.toString());
				close();
			} catch (NullPointerException e) {
				Log.d("network", "NullPointerException");
				close();
			}

		}
		return bRet;
	}

	public void close() {
		// Clearing the read flag and the connection flag stops the read loops and blocks new
		// sends. Closing the streams and sockets makes any pending read throw, so the read threads
		// exit.
		mReadFlag = false;
		MSSConnect.CONNECT = false;
		
		System.gc();

		// InputStream close
		try {
			if (mImageIS != null)
				mImageIS.close();
			if (mCommandIS != null)
				mCommandIS.close();
			if (mCommandOS != null)
				mCommandOS.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// socket close
		if (mImageSock != null) {
			if (mImageSock.isConnected())
				try {
					mImageSock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			mImageSock = null;
		}

		if (mCommandSock != null) {
			if( mCommandSock.isConnected() )
				try {
					mCommandSock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			mCommandSock = null;
		}

		Log.d("Socket", "close");
		System.gc();

		try {
			// The 200 ms pause runs on whichever thread called close(), including ConnectThread,
			// the timer thread and the read threads.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void sendReqSetPacket(byte category, byte code, byte body[], byte body_size) throws RemoteException {
		byte[] packet;

		// Only one request is in flight at a time. If a write is still running, the link is down
		// or a reply is still awaited, the packet is dropped without notice.
		if (!threadWrite.isAlive() && MSSConnect.CONNECT && mTimer == null) {
			packet = packetProc.reqSetPacket(category, code, body, body_size);

			mTimer = new Timer();
			// If no valid frame arrives within TIME_OUT (1500 ms), the task reports SOCKET_ERROR and
			// closes the connection. It is armed before the write, so a quick reply finds it.
			mTimer.schedule(new TimeOutTask(), TIME_OUT);

			threadWrite = new WriteThread();
			threadWrite.setPacket(packet);
			threadWrite.start();
		}
	}

	public void sendAckPacket(byte packet[]) {
		byte[] ack_packet;

		// Acks need no reply, so no timer is armed; they are still dropped while another write is
		// running.
		if (!threadWrite.isAlive() && MSSConnect.CONNECT) {
			ack_packet = packetProc.ackPacket( packet, packet.length );

			threadWrite = new WriteThread();
			threadWrite.setPacket(ack_packet);
			threadWrite.start();
		}
	}

	class TimeOutTask extends TimerTask {
		public void run() {
			// Shares the service lock with CommandThread, so a reply and a timeout cannot both
			// claim the same timer.
			synchronized (MSS_Service.this) {
				// A reply read in the meantime has already stopped the timer.
				if (mTimer == null) return;
				mTimer.cancel();
				mTimer = null;
			}

			Log.d("Socket", "TimeOut");
			// Setting error before close() means the read threads, when they fail on the closed
			// sockets, do not report again.
			error = true;

			// Broadcast
			if (mHandler != null)
				mHandler.sendEmptyMessage(packetCommand.SOCKET_ERROR);
			close();

		}
	}

	class CommandThread extends Thread {
		public void run() {
			byte[] header = new byte[HEADER_SIZE];
			int total_size = 0;
			int rev_size;
			int pos = 0;

			while (mReadFlag) {
				try {
					// A total_size of 0 means a header is being looked for; otherwise it is the
					// length of the whole frame to read next.
					if (total_size == 0) {
						rev_size = HEADER_SIZE - 1;
						pos = 1;
						header[0] = 0;

						// wait for the start byte
						while( header[0] != packetCommand.START_CODE) {
							if (mCommandIS.available() > 0) {
								mCommandIS.read(header, 0, 1);
							} else
								sleep(100);
						}

						while (rev_size > 0) {
							if (mCommandIS.available() > 0) {
								int r_size = mCommandIS.read(header, pos, rev_size);
								rev_size -= r_size;
								pos += r_size;
							} else
								sleep(10);
						}

						// The body length is a signed byte, so values of 128 and above read as
						// negative; the header is then dropped and total_size stays 0, so the next
						// pass resyncs. Example: a length of 4 gives total_size 6 + 4 + 2 = 12.
						rev_size = header[BODY_SIZE_POS];
						if (rev_size >= 0) {
							rev_size += TAIL_SIZE;
							total_size = HEADER_SIZE + rev_size;
						}

					} else {

						byte[] packet = new byte[total_size];
						System.arraycopy(header, 0, packet, 0, HEADER_SIZE);
						pos = HEADER_SIZE;
						rev_size = total_size - HEADER_SIZE;

						while (rev_size > 0) {
							if (mCommandIS.available() > 0) {
								int r_size = mCommandIS.read(packet, pos, rev_size);
								rev_size -= r_size;
								pos += r_size;
							} else
								sleep(10);
						}

						// Only frames that pass the integrity check stop the timer and reach the
						// handler; other frames are discarded silently.
						if (packetProc.integrityPacket(packet, packet.length) == 1) {
 
							synchronized (MSS_Service.this) {
								if (mTimer != null) {
									mTimer.cancel();
									mTimer = null;
								}
							}

							// Read Packet...
							if( mHandler != null ) {

								Message msg = Message.obtain();
								// The message code is the byte at index 3, and the whole frame is
								// the message object.
								msg.what = packet[ 3 ];
								msg.obj = packet;
								mHandler.sendMessage( msg );
							}
						
						String str = new String();
						for (int i = 0; i < packet.length; i++) {
							str += String.format("%d ", packet[i]);
						}
							Log.d("packet", "Recieve : " + str);
						}
						total_size = 0;
						pos = 0;
						rev_size = 0;
					}
				} catch (Exception e) {
					// The shared error flag makes only the first failing thread report SOCKET_ERROR
					// and close; the other thread just exits.
					if (!error) {
						error = true;

						// Broadcast
						if( mHandler != null ) {
							mHandler.sendEmptyMessage( packetCommand.SOCKET_ERROR );
						}
						Log.d("Socket", e.toString());
						close();
					}
					break;
				}
			}

			System.gc();
			Log.d("Thread", "command exit");
		}
	}

	class ImageThread extends Thread {
		public void run() {
			String msg;
			// Images larger than these 150000-byte buffers, or larger than image_data, are not
			// accepted.
			byte[] rev_buf = new byte[150000];		// 150K
			byte[] jpg_buf = new byte[150000];		// 150K
			byte[] header = new byte[13];
			// Six-byte marker that must open each 13-byte image header.
			byte[] start_flag = { 64, 64, 83, 73, 90, 69 };
			boolean update = false;

			int rest_size, rev_size = 0;
			int jpg_size = 0;
			image_size = 0;
			int i, pos;

			// 이미지 처리 시작...
			while (mReadFlag) {
				try {
					// A frame is handed over at the top of the next loop pass, and only while
					// mDecoding is false. Until then it waits in jpg_buf, and a newer live frame
					// replaces it.
					if (update && !mDecoding) {

						image_size = jpg_size;

						System.arraycopy(jpg_buf, 0, image_data, 0, image_size);
						if (mHandler != null)
							mHandler.sendEmptyMessage(packetCommand.UPDATE_IMAGE);

						update = false;
					}

					if (rev_size == 0) {
						rest_size = 13;
						pos = 0;
						// 헤더 크기 만큼 읽음.
						while (rest_size > 0) {
							// Blocks until bytes arrive; the end of the stream means the device
							// closed the link.
							int r_size = mImageIS.read(header, pos, rest_size);
							if (r_size < 0)
								throw new IOException("image stream closed");

							rest_size -= r_size;
							pos += r_size;
						}

						// 헤더 검사
						for (i = 0; i < 6; i++) {
							if (header[i] != start_flag[i])
								break;
						}

						// OK
						if (i == 6) {
							// Bytes 6 to 11 hold the image length as six ASCII decimal digits,
							// most significant first, so the characters 0 1 2 3 4 5 give 12345.
							// Byte 12 is read but not used.
							int size = header[11] - '0';
							size += (header[10] - '0') * 10;
							size += (header[9] - '0') * 100;
							size += (header[8] - '0') * 1000;
							size += (header[7] - '0') * 10000;
							size += (header[6] - '0') * 100000;
							// A bad marker or an out-of-range size leaves rev_size at 0, so the
							// next pass reads a fresh 13-byte header.
							if (size >= 0 && size <= rev_buf.length && size <= image_data.length)
								rev_size = size;

						}
					} else {
						// 이미지 데이터 수신.
						rest_size = rev_size;
						pos = 0;

						while (rest_size > 0) {
							// Blocks until bytes arrive; the end of the stream means the device
							// closed the link.
							int r_size = mImageIS.read(rev_buf, pos, rest_size);
							if (r_size < 0)
								throw new IOException("image stream closed");

							rest_size -= r_size;
							pos += r_size;
						}

						// 이미지 update...
						if (mLive) {
							jpg_size = rev_size;
							System.arraycopy(rev_buf, 0, jpg_buf, 0, rev_size);
							update = true;
							msg = String.format("rcv=%d", rev_size);
							Log.d("image", msg);
						}
						rev_size = 0;
					}
				} catch (Exception e) {

					// Socket Error...
					if (!error) {
						error = true;

						// Broadcast
						if (mHandler != null) {
							mHandler.sendEmptyMessage( packetCommand.SOCKET_ERROR );
						}
						Log.d("Socket", e.toString());
						close();
					}
					break;
				}
			}

			System.gc();
			Log.d("Thread", "image exit");
		}
	}

	class WriteThread extends Thread {
		/**
		 * Private copy of the bytes to send, set before start().
		 */
		byte[] packet;

		public void run() {
			try {
				if (!error || packet != null) {
					// A failed write is only logged; for a request, the armed timeout then reports
					// the error.
					mCommandOS.write(packet);
					mCommandOS.flush();

					String str = "";
					for (int i = 0; i < packet.length; i++) {
						String t = String.format("%d ", packet[i]);
						str += t;
					}
					Log.d("packet", "Send :\t\t" + str);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			packet = null;
		}

		public void setPacket(byte[] strPacket) {
			// Copies the array, so the caller may reuse its own while the write runs.
			packet = new byte[strPacket.length];
			System.arraycopy(strPacket, 0, packet, 0, strPacket.length);
		}
	}

	
	public void setHandler( Handler handler ) {
		// Replaces the target of all status, packet and image messages. Every post checks for
		// null, so with a null handler no events are posted.
		mHandler = null;
		mHandler = handler;
	}
}
