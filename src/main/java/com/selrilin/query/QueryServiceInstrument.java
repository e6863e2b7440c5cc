/*
 * Decorates a QueryService. Each interface call is forwarded unchanged to the wrapped delegate,
 * and its count and elapsed milliseconds are added to a MethodPerfData entry found by a string key
 * in the calling thread's ThreadPerfData. Because that data lives in a ThreadLocal, no locking is
 * used and each thread sees only its own figures. The static reset, getMethodDataAbove and
 * logTiming act on the calling thread alone. reset zeroes the counters and restarts the thread
 * clock, so the wall time logTiming reports runs from the last reset, or from the thread's first
 * access, to the logTiming call. Some overloads delegate to a sibling or share a key, so one entry
 * can cover several Java methods.
 */
package com.selrilin.query;

import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.mapping.BNR;
import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.query.textmining.CatScore;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Wraps a QueryService and records per-thread call counts and timings for each method.
 */
public class QueryServiceInstrument implements QueryService {
	
	
	/**
	 * Accumulates call count, total, minimum and maximum elapsed milliseconds for one key. It is
	 * mutable and unsynchronized, and it relies on staying confined to the thread whose table
	 * holds it.
	 */
	public static class MethodPerfData {
		private final String method;
		private int cnt=0;
		private long totalTime=0;
		/**
		 * The extreme sentinels make the first addCall replace both minTime and maxTime. toString
		 * treats a sentinel still in place as "no value" and omits that field.
		 */
		private long minTime=Long.MAX_VALUE;
		private long maxTime=Long.MIN_VALUE;
		public MethodPerfData(String method) {
			this.method = method;
		}
		/**
		 * Makes a snapshot for getMethodDataAbove, so callers can sort or keep results without
		 * touching the live entry.
		 */
		public MethodPerfData(MethodPerfData that) {
			this.method = that.method;
			this.cnt = that.cnt;
			this.totalTime = that.totalTime;
		}
		public void reset() {
			cnt = 0;
			totalTime = 0;
		}
		public int getCnt() {
			return cnt;
		}
		public String getMethod() {
			return method;
		}
		/**
		 * Uses integer division, so the result truncates; for example, a total of 7ms over 2 calls
		 * gives 3. A count of 0 returns 0 instead of dividing by zero.
		 */
		public long getAvgTime() {
			if(cnt==0) {
				return 0;
			}
			return totalTime/cnt;
		}
		public long getMaxTime() {
			return maxTime;
		}
		public long getMinTime() {
			return minTime;
		}
		public long getTotalTime() {
			return totalTime;
		}
		/**
		 * Measures up to the current wall-clock time, which is what every forwarding method uses
		 * in its finally block.
		 */
		public void addCall(long startT) {
			addCall(startT, System.currentTimeMillis());
		}
		/**
		 * For example, startT 1000 and endT 1250 give a delta of 250: cnt rises by one, totalTime
		 * by 250, and min and max absorb 250.
		 */
		public void addCall(long startT,long endT) {
			final long delta = endT-startT;
			++cnt;
			totalTime+= delta;
			maxTime = Math.max(maxTime, delta);
			minTime = Math.min(minTime, delta);
		}
		/**
		 * Orders entries by descending count. With counts 5 and 3, compare(a5, b3) returns 3 - 5 =
		 * -2, so the busier method sorts first.
		 */
		public static Comparator<MethodPerfData> getCountComparator() {
			final Comparator<MethodPerfData> retVal = new Comparator<MethodPerfData>() {

				@Override
				public int compare(MethodPerfData id1, MethodPerfData id2) {
					final int retVal = id2.cnt - id1.cnt;
					return retVal;
				}
			};
			return retVal;
		}
		
		/**
		 * Orders entries by descending total time. It returns only the sign of the long difference
		 * so the result fits an int; for example, totals 40 and 90 give df = 50, hence 1, so 90
		 * sorts first.
		 */
		public static Comparator<MethodPerfData> getTotalTimeComparator() {
			final Comparator<MethodPerfData> retVal = new Comparator<MethodPerfData>() {

				@Override
				public int compare(MethodPerfData id1, MethodPerfData id2) {
					int retVal = 0;
					final long df = id2.totalTime - id1.totalTime;
					if(df<0){
						retVal = -1;
					}
					else if (df>0) {
						retVal = 1;
					}
					return retVal;
				}
			};
			return retVal;
		}
		
		/**
		 * Produces output such as getBnrForQuery(3 @ 120ms, avg=40ms, min=10ms, max=70ms). The avg
		 * is added only after at least one call, and min and max only once they have left their
		 * sentinels.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(method).append('(').append(cnt).append(" @ ").append(totalTime).append("ms");
			if(cnt>0) {
				sb.append(", avg=").append(getAvgTime()).append("ms");
			}
			if(minTime!=Long.MAX_VALUE) {
				sb.append(", min=").append(minTime).append("ms");
			}
			if(maxTime!=Long.MIN_VALUE) {
				sb.append(", max=").append(maxTime).append("ms");
			}
			sb.append(')');
			return sb.toString();
		}
	}
	
	
	/**
	 * Holds one thread's timing table. startT is stamped when the instance is created, and endT is
	 * set by logTiming.
	 */
	public static class ThreadPerfData {
		long startT = System.currentTimeMillis();
		long endT = 0;
		/**
		 * Keyed by the literal string each wrapper passes, not by the Java signature, so overloads
		 * passing the same string merge into one entry.
		 */
		Map<String, MethodPerfData> perMethodData = new HashMap<String, MethodPerfData>();
		
		/**
		 * Zeroes the counters but keeps every map entry, so keys seen before a reset still appear
		 * in later listings with a count of 0. It also restarts the thread clock.
		 */
		public void reset() {
			for(Map.Entry<String, MethodPerfData> me : perMethodData.entrySet()) {
				me.getValue().reset();
			}
			startT = System.currentTimeMillis();
			endT = 0;
		}
	}
	
	
	/**
	 * Receives every forwarded call. The constructor does not check it for null, so a null
	 * delegate fails on the first forwarded call.
	 */
	private QueryService proxy;
	
	
	/**
	 * Shared by all threads. logTiming uses it to list debug lines by total time, largest first.
	 */
	private static Comparator<MethodPerfData> cmptor = MethodPerfData.getTotalTimeComparator();
		
	// each thread collects its own timing data
	private static ThreadLocal<ThreadPerfData> threadLocal = new ThreadLocal<ThreadPerfData>() {

		// Runs lazily on a thread's first get, so that thread's startT is the moment it first
		// touches the instrument.
		@Override
		protected ThreadPerfData initialValue() {
			return new ThreadPerfData();
		}
		
	};
	
	/**
	 * Each construction also prints a line to standard output.
	 */
	public QueryServiceInstrument(QueryService proxy) {
		this.proxy = proxy;
		System.out.println("Creating QueryServiceInstrument");
	}
	
	/**
	 * Returns the live entry, not a copy, creating and storing it on first use. The wrapper's
	 * later addCall therefore lands in the table, and entries are never removed.
	 */
	public static MethodPerfData getForMethod(String method) {
		final ThreadPerfData threadPerfData = threadLocal.get();
		MethodPerfData retVal = threadPerfData.perMethodData.get(method);
		if(retVal==null) {
			retVal = new MethodPerfData(method);
			threadPerfData.perMethodData.put(method, retVal);
		}
		
		return retVal;
	}
	
	/**
	 * Affects only the calling thread's data; other threads keep their counters.
	 */
	public static void reset() {
		final ThreadPerfData threadPerfData = threadLocal.get();
		threadPerfData.reset();
	}
	
	
	/**
	 * Does nothing when logger is null; otherwise it stamps endT before checking log levels. At
	 * info level it sums the total time of all entries, so calls of 30ms and 70ms report
	 * call=100ms. At debug level that summary line also carries the thread's wall time endT -
	 * startT, and the entries passing minUsage and minTime are then printed one per line. The
	 * thresholds affect only those detail lines.
	 */
	public static void logTiming(final Log logger, final String lineId, int minUsage, int minTime) {
		if(logger!=null) {
			final ThreadPerfData threadPerfData = threadLocal.get();
			threadPerfData.endT = System.currentTimeMillis();

			if (logger.isInfoEnabled()) {
				long totalTime = 0;
			
				// Zero thresholds admit every entry whose count and total are non-negative,
				// including entries zeroed by reset.
				final List<MethodPerfData> qpeData = getMethodDataAbove(0, 0);
				if(qpeData!=null && qpeData.size()>0) {
					for (MethodPerfData id: qpeData) {
						totalTime += id.totalTime;
					}
				}
				
				if(logger.isDebugEnabled()) {
					logger.debug("Total QPE time: " + lineId + " thread(" + Thread.currentThread().getName() + ")=" + 
							(threadPerfData.endT-threadPerfData.startT) + "ms call="+totalTime+"ms");
				}
				else {
					logger.info("Total QPE time: " + lineId + " call="+totalTime+"ms");
				}
			}
			
			if(logger.isDebugEnabled()) {
				final List<MethodPerfData> qpeData = getMethodDataAbove(minUsage, minTime);
				if(qpeData!=null && qpeData.size()>0) {
					Collections.sort(qpeData, cmptor);
					for (MethodPerfData id: qpeData) {
						logger.debug("\t" + lineId + ": " + id.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Both thresholds are inclusive. With minCnt 2 and minTime 50, an entry with 3 calls and 40ms
	 * is excluded. The result is a fresh list of snapshots in HashMap iteration order, which is
	 * unspecified, hence the sort in logTiming.
	 */
	public static List<MethodPerfData> getMethodDataAbove(int minCnt, long minTime) {
		List<MethodPerfData> retVal = new LinkedList<MethodPerfData>();
		
		final ThreadPerfData threadPerfData = threadLocal.get();
		for(Map.Entry<String, MethodPerfData> me : threadPerfData.perMethodData.entrySet()) {
			final MethodPerfData id = me.getValue();
			if(id.getCnt()>=minCnt && id.getTotalTime()>=minTime) {
				retVal.add(new MethodPerfData(id));
			}
		}
		
		return retVal;
	}

	/**
	 * Each forwarder looks up its entry before reading the clock, so the lookup is not timed.
	 * Recording in finally counts calls that throw, including RemoteException, along with their
	 * elapsed time.
	 */
	@Override
	public List<MappedHealthConcept> getHealthConceptsInQuery(String q) throws RemoteException {
		final MethodPerfData id = getForMethod("getHealthConceptsInQuery");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptsInQuery(q);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public MappedHealthConcept getMaxHealthConceptInQuery(String q) throws RemoteException {
		final MethodPerfData id = getForMethod("getMaxHealthConceptInQuery");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getMaxHealthConceptInQuery(q);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q) throws RemoteException {
		final MethodPerfData id = getForMethod("getHealthConceptMapperForQuery");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptMapperForQuery(q);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q, int lng_id) throws RemoteException {
		// Uses the same key as the one-argument overload, so both are merged in a single entry.
		final MethodPerfData id = getForMethod("getHealthConceptMapperForQuery");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptMapperForQuery(q, lng_id);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q, String sid) throws RemoteException {
		// The suffixed key keeps this overload separate from the other
		// getHealthConceptMapperForQuery forms.
		final MethodPerfData id = getForMethod("getHealthConceptMapperForQuery2");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptMapperForQuery(q,sid);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForQuery(String q,List<String> ids) throws RemoteException {
		final MethodPerfData id = getForMethod("getHealthConceptMapperForQuery3");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptMapperForQuery(q,ids);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public Map<String, Set<String>> getConceptAndPositiveTermsForHomony(String norm_con_term) throws RemoteException {
		// Delegates with lng_id 1, so the call is timed once, inside the two-argument overload,
		// and gets no entry of its own.
		return getConceptAndPositiveTermsForHomony(norm_con_term, 1);
	}
	@Override
	public Map<String, Set<String>> getConceptAndPositiveTermsForHomony(String norm_con_term, int lng_id) throws RemoteException {
		final MethodPerfData id = getForMethod("getConceptAndPositiveTermsForHomony");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getConceptAndPositiveTermsForHomony(norm_con_term, lng_id);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public Map<String, Set<String>> getConceptAndNegativeTermsForHomony(String norm_con_term) throws RemoteException {
		// Same arrangement as the positive-terms pair: lng_id 1 is passed, and timing happens in
		// the two-argument overload.
		return getConceptAndNegativeTermsForHomony(norm_con_term, 1);
	}
	@Override
	public Map<String, Set<String>> getConceptAndNegativeTermsForHomony(String norm_con_term, int lng_id) throws RemoteException {
		final MethodPerfData id = getForMethod("getConceptAndNegativeTermsForHomony");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getConceptAndNegativeTermsForHomony(norm_con_term, lng_id);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public Set<String> selectTermsInText(String text, Set<String> norm_terms) throws RemoteException {
		final MethodPerfData id = getForMethod("selectTermsInText");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.selectTermsInText(text, norm_terms);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q) throws RemoteException {
		// Passes null for both sets. The time is recorded by the three-argument overload under the
		// shared indexing key.
		return getHealthConceptMapperForIndexing(q, null, null);
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q, Set<Integer> ceSet, Set<Integer> teSet)
			throws RemoteException {
		final MethodPerfData id = getForMethod("getHealthConceptMapperForIndexing");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptMapperForIndexing(q, ceSet,teSet);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q,int lng_id) throws RemoteException {
		// All four getHealthConceptMapperForIndexing overloads end up under one key, since this
		// form and the one-argument form delegate and the two set-taking forms share the string.
		return getHealthConceptMapperForIndexing(q, lng_id, null, null);
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexing(String q,
			int lng_id, Set<Integer> ceSet, Set<Integer> teSet)
			throws RemoteException {
		final MethodPerfData id = getForMethod("getHealthConceptMapperForIndexing");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptMapperForIndexing(q, lng_id, ceSet,teSet);
		}
		finally {
			id.addCall(startT);
		}
	}
	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingSentences(String q) throws RemoteException {
		final MethodPerfData id = getForMethod("getHealthConceptMapperForIndexingSentences");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptMapperForIndexingSentences(q);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(String q) throws RemoteException {
		final MethodPerfData id = getForMethod("getHealthConceptMapperForIndexingExactly");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptMapperForIndexingExactly(q);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public HealthConceptMapper getHealthConceptMapperForIndexingExactly(
			String q, int lng_id) throws RemoteException {
		// Shares its key with the one-argument Exactly form.
		final MethodPerfData id = getForMethod("getHealthConceptMapperForIndexingExactly");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptMapperForIndexingExactly(q,lng_id);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text) throws RemoteException {
		final MethodPerfData id = getForMethod("getTermConceptsForText");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getTermConceptsForText(text);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int lng_id)
			throws RemoteException {
		// The key getTermConceptsForText2 keeps this overload apart from the one-argument form's
		// entry.
		final MethodPerfData id = getForMethod("getTermConceptsForText2");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getTermConceptsForText(text,lng_id);
		}
		finally {
			id.addCall(startT);
		}
	}
	
	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int app, int lng_id) throws RemoteException {
		// Fills format 1 and allconcepts false, then delegates, so the time lands under
		// getTermConceptsForText3.
		return getTermConceptsForText(text, 1, app, false, lng_id);
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int format, int app,boolean allconcepts) throws RemoteException {
		// Fills lng_id 1 and delegates, so this form also lands under getTermConceptsForText3.
		return getTermConceptsForText(text, format,app,allconcepts, 1);
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForText(String text, int format, int app,boolean allconcepts, int lng_id) throws RemoteException {
		final MethodPerfData id = getForMethod("getTermConceptsForText3");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getTermConceptsForText(text, format, app,allconcepts,lng_id);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public List<TextTermConcepts> getTermConceptsForFile(String filepath) throws RemoteException {
		final MethodPerfData id = getForMethod("getTermConceptsForFile");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getTermConceptsForFile(filepath);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public List<CatScore> getTextCategories(String text) throws RemoteException {
		final MethodPerfData id = getForMethod("getTextCategories");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getTextCategories(text);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public HealthConcept getHealthConcept(String imuid) throws RemoteException {
		final MethodPerfData id = getForMethod("getHealthConcept");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConcept(imuid);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public List<HealthConcept> getHealthConceptForExternalCode(int tx_id, String xcode) throws RemoteException {
		final MethodPerfData id = getForMethod("getHealthConceptForExternalCode");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getHealthConceptForExternalCode(tx_id, xcode);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public List<String> getConceptTerms(String imuid, int term_excl_id) throws RemoteException {
		final MethodPerfData id = getForMethod("getConceptTerms");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.getConceptTerms(imuid, term_excl_id);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public boolean isHealthConceptTerm(String term, String context) throws RemoteException {
		final MethodPerfData id = getForMethod("isHealthConceptTerm");
		final long startT = System.currentTimeMillis();
		try {
			return proxy.isHealthConceptTerm(term, context);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public BNR getBnrForImuid(String imuid) throws RemoteException {
		final MethodPerfData id = getForMethod("getBnrForImuid");
		final long startT = System.currentTimeMillis();
		try{
			return proxy.getBnrForImuid(imuid);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public BNR getBnrForQuery(String query) throws RemoteException {
		final MethodPerfData id = getForMethod("getBnrForQuery");
		final long startT = System.currentTimeMillis();
		try{
			return proxy.getBnrForQuery(query);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public String getK2ForK1(String k1) throws RemoteException {
		final MethodPerfData id = getForMethod("getK2ForK1");
		final long startT = System.currentTimeMillis();
		try{
			return proxy.getK2ForK1(k1);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public String getK3ForK2(String k2) throws RemoteException {
		final MethodPerfData id = getForMethod("getK3ForK2");
		final long startT = System.currentTimeMillis();
		try{
			return proxy.getK3ForK2(k2);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public Set<String> getClassConceptImuids(String class_id) throws RemoteException {
		final MethodPerfData id = getForMethod("getClassConceptImuids");
		final long startT = System.currentTimeMillis();
		try{
			return proxy.getClassConceptImuids(class_id);
		}
		finally {
			id.addCall(startT);
		}
	}

	@Override
	public Set<String> allHomonyms() throws RemoteException {
		final MethodPerfData id = getForMethod("allHomonyms");
		final long startT = System.currentTimeMillis();
		try{
			return proxy.allHomonyms();
		}
		finally {
			id.addCall(startT);
		}
	}

	/**
	 * Because the class implements QueryService and is not abstract, any method added to the
	 * interface needs a forwarder here, following the same lookup, start, try and finally pattern,
	 * or the class stops compiling.
	 */
	@Override
	public Set<ConceptTaxon.STY> getSemanticTypesForStyGroup(String styGroup) throws RemoteException {
		final MethodPerfData id = getForMethod("getSemanticTypesForStyGroup");
		final long startT = System.currentTimeMillis();
		try{
			return proxy.getSemanticTypesForStyGroup(styGroup);
		}
		finally {
			id.addCall(startT);
		}
	}

}
