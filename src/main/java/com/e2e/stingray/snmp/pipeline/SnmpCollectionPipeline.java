/*
 * Feeds each queued host to the dispatching executor, where a per-host runnable wires the context
 * to this pipeline, the initial state and a response populater, then starts processing. execute
 * returns the shared results object at once, while work may still be running, so callers wait on
 * that object rather than on execute. If the executor rejects a submission, the results latch is
 * driven to zero so that waiters are released.
 */
package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.common.util.AddressMapper;
import com.e2e.stingray.core.service.icmp.ICMPContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnmpCollectionPipeline extends SnmpPipeline<SnmpHostQueue> {

	private static final Logger logger = LoggerFactory.getLogger(SnmpCollectionPipeline.class);

	/**
	 * Must be set through setInputQueue before execute runs, because execute reads it without a
	 * null check.
	 */
	private SnmpHostQueue inputQ;

	@Override
	public SnmpHostQueue getInputQueue() {
		return inputQ;
	}

	@Override
	protected Runnable createSnmpRunnable(ICMPContext icmpContext) {
		// The cast requires the queue to yield SnmpContext instances; a plain ICMPContext would
		// throw ClassCastException.
		return new SnmpCollectionRequest((SnmpContext) icmpContext);
	}

	@Override
	public SnmpResults execute() {
		try {

			logger.debug("BEGIN - execute()");
			AddressMapper.checkCacheUpdate();

			SnmpHostQueue queue = getInputQueue();
			while (queue.hasNext()) {
				ICMPContext icmpContext = queue.next();
				logger.debug("Dispatching SNMP collection request (host={})", icmpContext.getHost());

				snmpDispatchingService.submit(createSnmpRunnable(icmpContext));
			}

			logger.debug("END - execute() ... (note: operations may still be in progress)");

		} catch (RejectedExecutionException e) {
			logger.warn("SNMP dispatching service cancelled: Aborting attempt to submit discovery request");
			results.decrementCountDownLatchToZero();
		}

		return results;
	}

	@Override
	public void setInputQueue(SnmpHostQueue queue) {
		this.inputQ = queue;
	}

	@Override
	protected SnmpResults createSnmpResultsInstance(SnmpHostQueue inputQueue,
			BlockingQueue<SnmpContext> outputQueue) {
		// The expected host count comes from the input queue's numHosts.
		return new SnmpResults(outputQueue, inputQueue.numHosts);
	}

	private class SnmpCollectionRequest implements Runnable {

		private final SnmpContext snmpContext;

		public SnmpCollectionRequest(SnmpContext collectionContext) {
			this.snmpContext = collectionContext;
		}

		@Override
		public void run() {
			try {
				logger.debug("Issuing SNMP request - host={}", snmpContext.get("host"));

				// The pipeline, starting state and listener are all set before startProcessing,
				// since states reach the pipeline through the context and responses arrive at the
				// listener.
				snmpContext.setPipeline(SnmpCollectionPipeline.this);
				snmpContext.setCurrentState(initialState);
				snmpContext.setResponseListener(new SnmpContextPopulater());

				startProcessing(snmpContext);

			} catch (Throwable error) {
				// Any throwable, including one from startProcessing, still hands the context to
				// processingComplete.
				logger.error("unexpected pipeline exception", error);
				processingComplete(snmpContext);
			}
		}

	}

}
