/*
 * Times repeated health-concept lookups through the QueryEngine service, first in a plain loop and
 * then as tasks on a 100-thread pool. The constructor touches the service so its setup cost falls
 * outside both timings. activeThreads is incremented for each submitted task and decremented in
 * each task's finally block, letting testQueryThreaded poll until every task has finished.
 */
package com.selrilin.query;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * test program for testing the QueryEngine with threaded enviromen.
 */
public class TestThreaded {
	AtomicInteger activeThreads = new AtomicInteger();

	public TestThreaded() {
		QueryEngine.getQueryService();
	}
	/**
	 * test program; runs a fixed query sequentially and threaded
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			TestThreaded tester = new TestThreaded();
			tester.testQuerySequential("cold", 1000);
			tester.testQueryThreaded("cold", 1000);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void testQuerySequential(String query, int num) throws Exception {
		long start = System.currentTimeMillis();
		for (int i=0; i<num; i++){
			// Each iteration fetches the concept for the same fixed id.
			QueryEngine.getQueryService().getHealthConcept("2791111");
		}
		long time = System.currentTimeMillis() - start;
		// Integer division: 1000 calls taking 2500 ms report an average of 2.
		long ave = time / num;
		System.out.println("sequential cycles=" + num + " total(ms)=" + time + " average(ms)=" + ave);
	}
	
	private void testQueryThreaded(String query, int threads) {
		ExecutorService es = Executors.newFixedThreadPool(100);
		long start = System.currentTimeMillis();
		for (int i=0; i<threads; i++){
			QueryThread thread = new QueryThread(query);
			es.submit(thread);
			activeThreads.incrementAndGet();
		}
		try {
			es.shutdown();
			// Polling once a second means the measured total can exceed the real finish time by up
			// to about a second.
			while (activeThreads.intValue() > 0){
				Thread.sleep(1000);
			}
			long time = System.currentTimeMillis() - start;
			long ave = time / threads;
			System.out.println("threads=" + threads + " total(ms)=" + time + " average(ms)=" + ave);
		} catch(Exception e) {};			
	}
	
	/**
	 * Although it extends Thread, it is only submitted to the pool as a Runnable.
	 */
	class QueryThread extends Thread {
		String query = null;
		public QueryThread(String query){
			this.query = query;
		}
		@Override
		public void run(){
			try {
				QueryEngine.getQueryService().getHealthConcept("2791111");
			} catch(Exception e){
				return;
			} finally {
				activeThreads.decrementAndGet();
			}			
		}
	}
}
