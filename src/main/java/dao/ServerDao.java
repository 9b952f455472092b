/*
 * Records client heartbeats (code, IP, time) in the Heart_Beat table and sends data to clients
 * over UDP. Data goes either to the IP a client last reported or, on a poll, to the address the
 * poll came from. Each send runs on a worker thread that transmits on the caller's socket and
 * waits for "receiveOK" on a second socket bound to port 1995. A watchdog thread closes that
 * socket after a fixed delay, and the result comes back through the flag field. Data for a client
 * whose heartbeat is older than DURATION goes into Cache, and checkCache delivers it on the
 * client's next poll.
 */
package dao;

import cache.Cache;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import util.DBUtils;

/**
 * 
 * 功能：服务器数据访问功能 </br>
 * 
 *
 */
public class ServerDao implements ServerIdao{
	/**
	 * 1000*60*5 = 300000 ms, five minutes. A heartbeat older than this makes getIP return
	 * "timeOut".
	 */
	private static final long DURATION = 1000 * 60 * 5;
	private volatile Flag flag = new Flag();
	private volatile Thread t;
	private static Logger logger = Logger.getLogger(ServerDao.class);
	DatagramSocket socket2;
	Boolean zuile;
	Thread t2;
	
	@Override
	public String receiveBeat(DatagramSocket socket,String code,String ip) {
		Connection conn = DBUtils.getConnection();
		PreparedStatement ps = null;
		// REPLACE makes executeUpdate return 1 for a fresh insert, or 2 when an existing row was
		// deleted first. Both count as success.
		String insertSql = "replace into Heart_Beat values(?,?,?)";
		int count=0;
		try {
			ps=conn.prepareStatement(insertSql);
			ps.setString(1, code.trim());
			ps.setString(2,ip);
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			count+=ps.executeUpdate();
			if(count==1||count==2){
				return "receiveOK";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			
		}finally{
			DBUtils.closeAll(conn, ps, null);
		}
		return "ERROR";
	}
	/**
	 * Returns the stored IP when the heartbeat is younger than DURATION, "timeOut" when it is
	 * older, and an empty string when there is no row or the query fails. Example: a beat 6
	 * minutes old gives 360000 ms, which is not below 300000, so the result is "timeOut".
	 */
	private String getIP(String code){
		Connection conn=DBUtils.getConnection();
		PreparedStatement ps=null;
		ResultSet rs=null;
		String sql="select IP,TIME from Heart_Beat where code=?";
		String ip ="";
		try {
			ps=conn.prepareStatement(sql);
			ps.setString(1,code);
			rs=ps.executeQuery();
			if(rs.next()){
				ip=rs.getString(1);
				Timestamp t=rs.getTimestamp(2);
				if((System.currentTimeMillis()-t.getTime()<DURATION)){
					return ip;
				}
			}else{
				return ip;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return ip;
		}finally{
			DBUtils.closeAll(conn, ps, rs);
		}
		return "timeOut";
	}
	
	@Override
	public  Boolean transmitData(DatagramSocket socket,String data,String to_code,int port) {
		int count = 0;
		while(count<3){
			if(sendData(socket, data, to_code, port)){
				return true;
			}
			count++;
		}	
		return false;
	}
	
	
	
	private boolean sendData(DatagramSocket socket,String data,String to_code,int port){	
		socket2 = null;
		t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				flag.setFlag(false);
				byte[] datas = data.getBytes();
				try {
					String ip = getIP(to_code);
					// For a stale client the data is cached instead, and the flag is set true so
					// transmitData treats it as delivered and does not retry.
					if(ip.equals("timeOut")){
						System.out.println("超时");
						Cache.addData(to_code, data);
						flag.setFlag(true);
						System.out.println("true");
						return;
					}
					logger.debug("ip:"+ ip);
					InetAddress address = InetAddress.getByName(ip);
					DatagramPacket packet = new DatagramPacket(datas, 0, datas.length, address, port);
					// The acknowledgement is read on a separate socket bound to fixed port 1995,
					// so the client must reply to that port.
					socket2 = new DatagramSocket(1995);
					socket.send(packet);
					byte[] data2 = new byte[1024];
					DatagramPacket packet2 = new DatagramPacket(data2, data2.length);
					socket2.receive(packet2);
					String s = new String(packet2.getData());
					logger.debug("ack :"+s);
					// The whole 1024-byte buffer is decoded, trailing zero bytes included, so the
					// reply is tested with contains.
					if(s.contains("receiveOK")){
						flag.setFlag(true);
						return;
					}else {
						flag.setFlag(false);
					}
				} catch (Exception e) {
					System.out.println(e.toString());
				}finally{
					if(socket2 != null){
						socket2.close();
						socket2 = null;
					}
					if(t!=null){
						t.interrupt();
						t = null;
					}
				}
			}
		});
		t.start();
		
		// Watchdog: after 2 s it interrupts the sender and closes socket2, which makes a blocked
		// receive throw and end the sender.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(1000 * 2);
					if(t!=null){
						t.interrupt();
						t = null;
					}
					if(socket2!=null){
						socket2.close();
						socket2 = null;
					}
					
				} catch (InterruptedException e) {
						e.printStackTrace();
				}
			}
		}).start();
		try {
			// The caller waits 2.5 s, half a second past the watchdog, and then reads the flag.
			// The flag is reset to false at the start of each attempt, so a missing
			// acknowledgement reads as failure.
			Thread.sleep(1000 * 2 + 500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return flag.getFlag();
	}

	@Override
	public void checkCache(DatagramSocket socket, String code,int port,InetAddress ip) {
		ArrayList<String> list = Cache.getList(code);
		if(list!=null){
		// i only advances past items that stay. A delivered item is removed from the same list
		// Cache holds, and i-- then i++ keeps i in place for the item that shifts in. Example:
		// with [a,b], once a is acknowledged the list is [b] and i stays 0. An item that fails
		// three sends stays, and i moves on.
		for (int i = 0; i < list.size();) {
			String data = list.get(i);
			System.out.println("wocao data:"+data);
			for (int count = 0; count < 3; count++) {
				if (sendData2(socket, data, code, port, ip)) {
				 // Removing the last item also drops the code's key from Cache.
				 Cache.RemoveData(code.trim(), data);
				 i--;
				 System.out.println("wocao break le");
				 break;
				 }	
			}
			i++;
			}
		}else {
			sendNULL(socket, code, port, ip);
		}
		
	}
	
	/**
	 * Sends one "NoData" datagram without waiting for a reply. IO errors are only printed.
	 */
	public void sendNULL(DatagramSocket socket,String to_code,int port,InetAddress ip){
		byte[] datas = "NoData".getBytes();
		DatagramPacket packet = new DatagramPacket(datas, 0, datas.length, ip, port);
		try {
		socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Works like sendData, but sends to the given address with no heartbeat lookup, and its
	 * watchdog allows 15 s. The caller spins until the sender's finally block sets t to null.
	 */
	public Boolean sendData2(DatagramSocket socket,String data,String to_code,int port,InetAddress ip){
		socket2 = null;
		t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				flag.setFlag(false);
				byte[] datas = data.getBytes();
				DatagramPacket packet = new DatagramPacket(datas, 0, datas.length, ip, port);
				try {
					if (socket2 ==null) {
						socket2 = new DatagramSocket(1995);
					}
					socket.send(packet);
					byte[] data2 = new byte[1024];
					DatagramPacket packet2 = new DatagramPacket(data2, data2.length);
					socket2.receive(packet2);
					String s = new String(packet2.getData());
					logger.debug("95 receive:"+s);
					if(s.contains("receiveOK")){
						flag.setFlag(true);
						return;
					}else {
						flag.setFlag(false);
						return;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					// Clearing t releases the caller's wait loop, and interrupting t2 ends the
					// watchdog's sleep early.
					if(socket2 != null){
						socket2.disconnect();
						socket2.close();
						socket2 = null;
					}
					if(t!=null){
						t = null;
					}
					if (t2!=null) {
						t2.interrupt();
						t2 = null;
					}
				}
			}
		});
		t.start();
		
		t2 = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(1000 * 15);
					if(t!=null){
						t.interrupt();
						t = null;
					}
					if(socket2!=null){
						socket2.close();
						socket2 = null;
					}
					
				} catch (InterruptedException e) {
				}finally {
					t2 = null;
				}
			}
		});
		t2.start();
		
		// 等待发送线程结束
		while (t!=null) {
			
		}
		return flag.getFlag();
	}
}
