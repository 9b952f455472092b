/*
 * Runs server_2.main on a daemon thread and drives it over loopback UDP the way devices would.
 * Messages go to port 1996, either as "1,code" heartbeats or as "2,code,data" transfers, and
 * acknowledgements go to port 1995. Before each test, two device sockets are bound to free ports,
 * and a heartbeat for an unknown code must get NoData, which shows the server is answering.
 * Replies come back to the sending socket, so each socket stands for one device.
 */
package server;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerThreadTest {

	private static final InetAddress loopback = InetAddress.getLoopbackAddress();

	private DatagramSocket device;

	private DatagramSocket other;

	private void send(DatagramSocket from, String message, int port) throws Exception {
		// message.length() is used as the byte count, which matches only because these messages
		// are plain ASCII.
		from.send(new DatagramPacket(message.getBytes(), message.length(), loopback, port));
	}

	private String ask(DatagramSocket from, String message) throws Exception {
		send(from, message, 1996);
		return receive(from);
	}

	private String receive(DatagramSocket at) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		at.receive(packet);
		return new String(packet.getData(), 0, packet.getLength());
	}

	@BeforeClass
	public static void startServer() {
		Thread server = new Thread(() -> server_2.main(new String[0]));
		// Daemon, so the server thread does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();
	}

	/**
	 * 反复发送, 直到服务器回复 (最多 20 秒)
	 */
	private String askUntilAnswered(String message) throws Exception {
		device.setSoTimeout(500);
		String answer = null;
		// 40 tries × 500 ms gives the 20-second limit. If nothing answers, the result is null and
		// the caller's assertion fails.
		for (int i = 0; i < 40 && answer == null; i++) {
			try {
				answer = ask(device, message);
			} catch (SocketTimeoutException e) {
				// 服务器尚未启动或正忙
			}
		}
		// Later plain receives wait up to 5 s instead of 500 ms.
		device.setSoTimeout(5000);
		return answer;
	}

	@Before
	public void waitForServer() throws Exception {
		device = new DatagramSocket(0, loopback);
		other = new DatagramSocket(0, loopback);
		assertEquals("NoData", askUntilAnswered("1,nobody"));
		other.setSoTimeout(5000);
	}

	@After
	public void closeDevices() {
		device.close();
		other.close();
	}

	/**
	 * 传输的数据先缓存, 心跳时按序各送一次, 之后回复 NoData
	 */
	@Test
	public void heartbeatDeliversCachedItemsInOrderOnceThenNoData() throws Exception {
		for (int i = 0; i < 3; i++) {
			// Each transfer is answered receiveOK at once, while the item itself is kept until
			// dev1's heartbeat.
			assertEquals("receiveOK", ask(device, "2,dev1,item" + i));
		}
		send(device, "1,dev1", 1996);
		// One heartbeat releases the items in turn. Each item is acknowledged on 1995 before the
		// next one is expected.
		for (int i = 0; i < 3; i++) {
			assertEquals("item" + i, receive(device));
			send(device, "receiveOK", 1995);
		}
		// Gives the server time to finish delivery before the next heartbeat, which must now find
		// nothing.
		Thread.sleep(300);
		assertEquals("NoData", ask(device, "1,dev1"));
	}

	/**
	 * 两台设备的心跳同时送数据: 后者等不到 1995 端口, 数据留到下次心跳
	 */
	@Test
	public void concurrentHeartbeatLeavesItsDataForTheNextHeartbeat() throws Exception {
		assertEquals("receiveOK", ask(device, "2,dev2,a1"));
		assertEquals("receiveOK", ask(other, "2,dev3,b1"));
		send(device, "1,dev2", 1996);
		assertEquals("a1", receive(device));
		// dev3's heartbeat arrives while dev2 still has not acknowledged on 1995, so its item must
		// stay cached.
		send(other, "1,dev3", 1996);
		Thread.sleep(500);
		send(device, "receiveOK", 1995);
		Thread.sleep(100);
		// The second heartbeat comes after dev2's acknowledgement, so b1 is delivered now.
		send(other, "1,dev3", 1996);
		assertEquals("b1", receive(other));
		send(other, "receiveOK", 1995);
	}

	/**
	 * 空闲的线程池被一批包填满时丢弃多出的包, 服务器继续接收 (三轮, 每轮等线程超时退出)
	 */
	@Test
	public void serverKeepsReceivingAfterABurstFillsThePool() throws Exception {
		for (int round = 0; round < 3; round++) {
			// Each round starts from an idle pool, in line with the timeout-then-exit the test
			// description relies on.
			Thread.sleep(2500);
			// 3000 datagrams are sent without reading any replies, to overfill the pool.
			for (int i = 0; i < 3000; i++) {
				send(other, "1,nobody", 1996);
			}
			// Retries absorb replies and packets lost in the burst; any NoData shows the server
			// still accepts new packets.
			assertEquals("NoData", askUntilAnswered("1,nobody"));
		}
	}
}
