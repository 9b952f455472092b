/*
 * Entry point. It binds one UDP socket on port 1996 and loops forever, receiving each datagram and
 * passing it to a ServerThread run on the thread pool. Any exception ends the loop after it is
 * logged.
 */
package server;

import cache.Cache;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 全异步接收的服务器
 *
 */
public class server_2 {
	
	static PrintWriter pw = null;
	static FileWriter fw = null;
	
	private static 	DatagramSocket socket;
	private static Logger logger = Logger.getLogger(server_2.class);
	
	public static void main(String[] args) {
		
		// The pool has 100 threads with a 2000 ms keep-alive and a 20-slot queue. Tasks that do
		// not fit are logged and dropped.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(100,100,2000, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(20), (r, e) -> logger.error("Task " + r + " rejected from " + e));
		executor.allowCoreThreadTimeOut(true);
		
		int port =1996;
		try {
					socket = new DatagramSocket(port);
					while (true) {
						logger.debug("waiting for connection");
						// Each packet gets a new buffer because it is processed asynchronously,
						// and a shared buffer would be overwritten by the next receive.
						byte[] data = new byte [1024];
						DatagramPacket packet = new DatagramPacket(data, data.length);
						socket.receive(packet);
						logger.debug("received packet:"+data);
						synchronized (Cache.class) { logger.debug("cache:" + Cache.getCache().toString()); }
						executor.execute(new ServerThread(socket,executor,packet));
						logger.debug(executor.toString());
					}
			} catch (Exception e) {
					logger.error(e.getMessage());
			}
	}
}
