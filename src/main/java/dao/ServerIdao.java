/*
 * Contract for storing heartbeats, forwarding data to a client code, and delivering cached data on
 * a poll.
 */
package dao;

import java.net.DatagramSocket;
import java.net.InetAddress;

public interface ServerIdao {
	
	String receiveBeat(DatagramSocket socket,String code, String ip);
	
	Boolean transmitData(DatagramSocket socket,String data, String to_code,int port);
	
	void checkCache(DatagramSocket socket,String code, int port,InetAddress ip);
	
}
