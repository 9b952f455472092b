/*
 * Handles one received datagram. run passes a task to the shared pool, and that task splits the
 * packet text on commas into type, code and optional data. Type 1 is a client poll, answered by
 * checkCache with cached data or "NoData". Type 2 stores the data in Cache under the code and
 * replies "receiveOK" to the sender. Other types are ignored.
 */
package server;

import cache.Cache;

import dao.ServerDao;
import dao.ServerIdao;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class ServerThread extends Thread {

	/* 套接字通信对象 */
	private DatagramSocket socket;

	/* 线程池通信对象 */
	private ThreadPoolExecutor excutor;

	/* 数据报对象 */
	private DatagramPacket packet;

	public static final int length = 10;

	public static final int len_ip = 16;

	public static final int HEART_BEAT = 1;

	public static final int TRANSMIT_DATA = 2;
	
	/**
	 * Holds this thread so the pooled task can interrupt it when done.
	 */
	private Thread t = this;
	
	ServerIdao dao = new ServerDao();
	
	private static Logger logger = Logger.getLogger(server_2.class);

	/**
	 * 服务器线程方法
	 * 
	 * @param socket
	 * @param executor
	 * @param packet
	 */
	public ServerThread(DatagramSocket socket, ThreadPoolExecutor executor, DatagramPacket packet) {
		this.socket = socket;
		excutor = executor;
		this.packet = packet;
	}

	/**
	 * 线程池实现 线程类实现
	 */
	@Override
	public void run() {
		
		// The work runs as a separate pool task and this run returns at once, so each packet uses
		// two pool tasks.
		excutor.execute(new Runnable() {
			public void run() {
				try {
					byte[] result_data;
					String s = new String(packet.getData());
					
					System.out.println(s);
					StringTokenizer st = new StringTokenizer(s, ",");
					// A non-numeric type or a missing token throws an unchecked exception, which
					// the IOException catch does not handle.
					int type = Integer.parseInt(st.nextToken());
					InetAddress address = packet.getAddress();
					logger.debug("ip:" + address.toString());
					int port = packet.getPort();
					logger.debug("port:" + port);
					// For a poll, the code is the last token and still carries the buffer's
					// trailing zero bytes. getList and RemoveData trim it.
					String code = st.nextToken();
					String result = "";
					switch (type) {
					// 心跳
					case HEART_BEAT:
						logger.debug("result:" + result);
						synchronized (Cache.class) { System.out.println("wocao2 "+Cache.getCache().toString()); }
						dao.checkCache(socket, code, port, address);
						break;
					// 传输数据
					case TRANSMIT_DATA:
						String data = st.nextToken();
						logger.debug("send:" + data);
						
						// trim strips characters up to ' ', which includes the zero padding from
						// the 1024-byte buffer.
						Cache.addData(code.trim(), data.trim());
						if(Cache.getList(code)!=null){
							System.out.println("wocao bukong");
						}
						
						// The acknowledgement means the data was stored in Cache, not that it
						// reached the target client.
						result_data = "receiveOK".getBytes();
						DatagramPacket rPacket = new DatagramPacket(result_data, 0, result_data.length, address, port);
						socket.send(rPacket);
						
						
						
						logger.debug("result:" + result);
						break;
					default:
						break;
					}
					socket = null;
					t.interrupt();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

	}
}
