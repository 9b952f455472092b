/*
 * Checks that Cache.addData keeps every entry when eight threads write at once, by summing the
 * list sizes of all keys afterwards.
 */
package cache;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CacheTest {

	/**
	 * 线程池的多个线程同时添加数据, 一条不丢
	 */
	@Test
	public void concurrentAddsLoseNothing() throws Exception {
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			String from = "t" + t + ":";
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 1000; i++) {
					// i % 50 spreads each thread's 1000 entries over keys race0 to race49, so 8 ×
					// 1000 = 8000 entries must be found.
					Cache.addData("race" + i % 50, from + i);
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		int stored = 0;
		for (int i = 0; i < 50; i++) {
			stored += Cache.getList("race" + i).size();
		}
		assertEquals(8000, stored);
	}
}
