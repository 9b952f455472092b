/*
 * Exercises ServerIdao against a live database and loopback UDP. receiveBeat records a device's
 * code and IP in Heart_Beat. transmitData either sends to the device or caches the data, depending
 * on how old its heartbeat is. checkCache delivers the cached data. A helper thread plays the
 * device: it reads one datagram and answers receiveOK to local port 1995, which the tests expect
 * the dao to wait for.
 */
package dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cache.Cache;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import util.DBUtils;

public class ServerDaoTest {

	private final InetAddress loopback = InetAddress.getLoopbackAddress();

	private final ServerIdao dao = new ServerDao();

	/**
	 * 设备: 收一条数据, 向 1995 回复 receiveOK
	 */
	private Thread acknowledgeOnce(DatagramSocket peer, AtomicReference<String> got) {
		Thread device = new Thread(() -> {
			try {
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				peer.receive(packet);
				// Only the received length is decoded, so the unused part of the 1024-byte buffer
				// is ignored.
				got.set(new String(packet.getData(), 0, packet.getLength()));
				// 9 is the byte length of receiveOK.
				peer.send(new DatagramPacket("receiveOK".getBytes(), 9, loopback, 1995));
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		device.start();
		return device;
	}

	@Test
	public void receiveBeatStoresTrimmedCodeWithIp() throws Exception {
		// The code is sent with a trailing space, but the query looks for 'beat1', so the stored
		// code must be trimmed.
		assertEquals("receiveOK", dao.receiveBeat(new DatagramSocket(), "beat1 ", "127.0.0.1"));
		try (Connection conn = DBUtils.getConnection();
				PreparedStatement ps = conn.prepareStatement("select code,IP from Heart_Beat where code='beat1'");
				ResultSet rs = ps.executeQuery()) {
			assertTrue(rs.next());
			assertEquals("beat1", rs.getString(1));
			assertEquals("127.0.0.1", rs.getString(2));
		}
	}

	/**
	 * 心跳新鲜: 直接发送, 结果为设备是否回复 receiveOK
	 */
	@Test
	public void transmitDataAnswersWhetherTheDeviceAcknowledged() throws Exception {
		DatagramSocket socket = new DatagramSocket();
		dao.receiveBeat(socket, "devA", "127.0.0.1");
		// Port 0 lets the system pick a free port, which is then passed to transmitData.
		DatagramSocket peer = new DatagramSocket(0, loopback);
		AtomicReference<String> got = new AtomicReference<String>();
		Thread device = acknowledgeOnce(peer, got);
		assertTrue(dao.transmitData(socket, "hello", "devA", peer.getLocalPort()));
		device.join();
		assertEquals("hello", got.get());
		// No device thread is listening any more, so no receiveOK comes back and the send must
		// report false.
		assertFalse(dao.transmitData(socket, "lost", "devA", peer.getLocalPort()));
		peer.close();
	}

	/**
	 * 心跳超过五分钟: 数据缓存到该设备的下次心跳, 送达后移除
	 */
	@Test(timeout = 20000)
	public void transmitDataCachesForADeviceWithAnOldHeartbeat() throws Exception {
		DatagramSocket socket = new DatagramSocket();
		dao.receiveBeat(socket, "devB", "127.0.0.1");
		try (Connection conn = DBUtils.getConnection();
				PreparedStatement ps = conn.prepareStatement("update Heart_Beat set TIME=? where code='devB'")) {
			// Moves the heartbeat ten minutes back, past the five-minute window, so transmitData
			// caches the data instead of sending it.
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000 * 60 * 10));
			ps.executeUpdate();
		}
		// The result is still true even though the data only lands in devB's cache list.
		assertTrue(dao.transmitData(socket, "later\n", "devB", 7002));
		assertEquals(Arrays.asList("later\n"), Cache.getList("devB"));
		DatagramSocket peer = new DatagramSocket(0, loopback);
		AtomicReference<String> got = new AtomicReference<String>();
		acknowledgeOnce(peer, got);
		dao.checkCache(socket, "devB", peer.getLocalPort(), loopback);
		assertEquals("later\n", got.get());
		// After the acknowledged delivery the key is removed entirely, so getList yields null
		// rather than an empty list.
		assertNull(Cache.getList("devB"));
		peer.close();
	}
}
