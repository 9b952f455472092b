package server;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class ServerThreadTest {

	private final InetAddress loopback = InetAddress.getLoopbackAddress();

	private DatagramSocket device;

	private void send(String message, int port) throws Exception {
		device.send(new DatagramPacket(message.getBytes(), message.length(), loopback, port));
	}

	private String ask(String message) throws Exception {
		send(message, 1996);
		return receive();
	}

	private String receive() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		device.receive(packet);
		return new String(packet.getData(), 0, packet.getLength());
	}

	/**
	 * 传输的数据先缓存, 心跳时按序各送一次, 之后回复 NoData
	 */
	@Test
	public void heartbeatDeliversCachedItemsInOrderOnceThenNoData() throws Exception {
		Thread server = new Thread(() -> server_2.main(new String[0]));
		server.setDaemon(true);
		server.start();
		device = new DatagramSocket(0, loopback);
		device.setSoTimeout(500);
		String answer = null;
		for (int i = 0; i < 40 && answer == null; i++) {
			try {
				answer = ask("1,nobody");
			} catch (SocketTimeoutException e) {
				// 服务器尚未启动
			}
		}
		assertEquals("NoData", answer);
		device.setSoTimeout(5000);
		for (int i = 0; i < 3; i++) {
			assertEquals("receiveOK", ask("2,dev1,item" + i));
		}
		send("1,dev1", 1996);
		for (int i = 0; i < 3; i++) {
			assertEquals("item" + i, receive());
			send("receiveOK", 1995);
		}
		Thread.sleep(300);
		assertEquals("NoData", ask("1,dev1"));
		device.close();
	}
}
