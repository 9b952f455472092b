/*
 * Keeps, per serial code, a list of data strings waiting to be sent, in one static map that all
 * threads share. addData appends to the list, getList looks it up by trimmed code, and RemoveData
 * deletes one entry and drops the key once its list is empty. These three methods are synchronized
 * on the class, and callers that read getCache's map lock Cache.class themselves.
 */
package cache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 按流水号缓存待发送的数据
 *
 */
public class Cache {
	
	/**
	 *Key=流水号, Value=该流水号下待发送的数据列表
	 *
	 */
	private static HashMap<String,ArrayList<String>> cache = new HashMap<String, ArrayList<String>>();
	
	/**
	 * 添加数据
	 * @param code 流水号
	 * @param data 数据
	 */
	public static synchronized void addData(String code,String data){
		ArrayList<String> change = cache.get(code);
		// A code seen for the first time gets a new one-element list. Later data is appended in
		// arrival order, and duplicates are kept.
		if (change == null) {
			ArrayList<String> list = new ArrayList<String>();
			list.add(data);
			cache.put(code, list);
			System.out.println("wocao charushuju1");
			System.out.println("wocao"+cache.toString());
			ArrayList<String> list2 = cache.get(code);
			System.out.println("wocao:"+code);
			if(list2!=null){
				System.out.println("wocao suc"+list2.get(0));
			}
		}else{
			change.add(data);
			System.out.println("wocao charushuju2");
		}
	}
	/**
	 * 根据流水号获取数据列表
	 * @param code 流水号
	 * @return 数据列表
	 */
	public static synchronized ArrayList<String> getList(String code){
		if(cache.get(code.trim())!=null){
			System.out.println("wocao?");
		}else{
			System.out.println("wocao c:"+code);
		}
		// The lookup trims the code, so it matches only keys that were stored trimmed. It returns
		// the stored list itself, or null when nothing is pending.
		return cache.get(code.trim());
	}
	
	/**
	 * 根据流水号和数据删除数据
	 * @param code 流水号
	 * @param data 数据
	 */
	public static synchronized void RemoveData(String code,String data){
		ArrayList<String> change = cache.get(code);
		System.out.println("wocao cache:"+change.toString());
		// remove(Object) deletes only the first equal string, so each call removes one copy of
		// duplicated data.
		change.remove(data);
		System.out.println("wocao cache:"+change.size());
		// Dropping the empty key makes getList return null, which checkCache treats as nothing
		// pending.
		if (change.size() == 0) {
			cache.remove(code);
		}
	}
	
	/**
	 * Returns the live map rather than a copy.
	 */
	public static HashMap<String, ArrayList<String>> getCache(){
		return cache;
	}
	
}
