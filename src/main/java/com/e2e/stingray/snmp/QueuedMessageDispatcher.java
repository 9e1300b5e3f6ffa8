package com.e2e.stingray.snmp;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponder;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.TransportStateReference;
import org.snmp4j.mp.MessageProcessingModel;
import org.snmp4j.mp.PduHandle;
import org.snmp4j.mp.PduHandleCallback;
import org.snmp4j.mp.StateReference;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;

/**
 * A decorator for {@link MessageDispatcher}, this class receives incoming SNMP messages and places them on a queue for asynchronous processing.
 * The processing of the messages is then delegated by the {@code QueuedMessageDispatcher} to the {@link ExecutorService}
 * specified during construction of the object; any messages arriving after the queue saturates won't get dealt with and will be dropped.
 */
public class QueuedMessageDispatcher implements MessageDispatcher {
	
	private static final Logger logger = LoggerFactory.getLogger(QueuedMessageDispatcher.class);
	/**
	 * Capacity of the bounded queue. Once 4000 tasks are waiting, offer() returns false and
	 * further incoming messages are dropped.
	 */
	private static final int MAX_QUEUE_SIZE = 4000;
	/**
	 * 75% of capacity. While the queue holds more than this, a warning is logged on every arrival.
	 */
	private static final int WARNING_QUEUE_LEVEL = 3000;
	
	private MessageDispatcher dispatcher;
	private BlockingQueue<MessageTask> queuedMessages;
	private ExecutorService queueProcessingService;
	
	/**
	 * workerPool runs the queued messages. Every other call goes straight to decoratedDispatcher.
	 * The caller still owns workerPool.
	 */
	public QueuedMessageDispatcher(ExecutorService workerPool, MessageDispatcher decoratedDispatcher) {
		dispatcher = decoratedDispatcher;
		queuedMessages = new ArrayBlockingQueue<MessageTask>(MAX_QUEUE_SIZE);
		// A single daemon thread drains the queue and only hands tasks to the worker pool. Being a
		// daemon, it does not keep the JVM alive.
		queueProcessingService = Executors.newSingleThreadExecutor(
				new ThreadFactoryBuilder().setNameFormat("QueuedMessageDispatcher-%d").setDaemon(true).build()
		);
		
		// The drain loop starts here, so messages can be accepted as soon as construction returns.
		queueProcessingService.execute(new DequeueTask(queuedMessages, workerPool));
	}
	
	@Override
	public int getNextRequestID() {	//Delegate methods, no change in functionality.
		return dispatcher.getNextRequestID();
	}

	@Override
	public void addMessageProcessingModel(MessageProcessingModel model) {
		dispatcher.addMessageProcessingModel(model);
	}

	@Override
	public void removeMessageProcessingModel(MessageProcessingModel model) {
		dispatcher.removeMessageProcessingModel(model);
	}

	@Override
	public MessageProcessingModel getMessageProcessingModel(
			int messageProcessingModel) {
		return dispatcher.getMessageProcessingModel(messageProcessingModel);
	}

	@Override
	public void addTransportMapping(TransportMapping transport) {
		dispatcher.addTransportMapping(transport);
	}

	@Override
	public TransportMapping removeTransportMapping(TransportMapping transport) {
		return dispatcher.removeTransportMapping(transport);
	}

	@Override
	public Collection<TransportMapping> getTransportMappings() {
		return dispatcher.getTransportMappings();
	}

	@Override
	public void addCommandResponder(CommandResponder listener) {
		dispatcher.addCommandResponder(listener);
	}

	@Override
	public void removeCommandResponder(CommandResponder listener) {
		dispatcher.removeCommandResponder(listener);
	}

	@Override
	public PduHandle sendPdu(TransportMapping transportMapping, Target target,
			PDU pdu, boolean expectResponse, PduHandleCallback<PDU> callback)
			throws MessageException {
		return dispatcher.sendPdu(transportMapping, target, pdu, expectResponse, callback);
	}

	@Override
	public PduHandle sendPdu(Target target, PDU pdu, boolean expectResponse)
			throws MessageException {
		return dispatcher.sendPdu(target, pdu, expectResponse);
	}

	@Override
	public PduHandle sendPdu(TransportMapping transportMapping, Target target,
			PDU pdu, boolean expectResponse) throws MessageException {
		return dispatcher.sendPdu(transportMapping, target, pdu, expectResponse);
	}

	@Override
	public int returnResponsePdu(int messageProcessingModel,
			int securityModel, byte[] securityName, int securityLevel,
			PDU pdu, int maxSizeResponseScopedPDU,
			StateReference stateReference, StatusInformation statusInformation)
			throws MessageException {
		return dispatcher.returnResponsePdu(messageProcessingModel, securityModel, securityName, securityLevel, 
				pdu, maxSizeResponseScopedPDU, stateReference, statusInformation);
	}

	/**
	 * Places the message onto the message queue for asynchronous processing. If the queue is already full at the time of arrival, the message will not be added
	 * to the queue and an appropriate warning message will be sent to the logger.
	 */
	@Override
	public void processMessage(TransportMapping sourceTransport, Address incomingAddress,
			ByteBuffer wholeMessage, TransportStateReference tmStateReference) {
		MessageTask task = new MessageTask(sourceTransport, incomingAddress, wholeMessage, tmStateReference);
		// The time is stamped before the task becomes visible to the drain thread. The drain
		// thread therefore never reads an unset insertion time.
		task.setInsertionTime();
		// offer() never blocks the transport's receiving thread. On a full queue the message is
		// discarded rather than waited on.
		boolean insertSucceeded = queuedMessages.offer(task);
		if(!insertSucceeded) {
			logger.warn("Dropping incoming SNMP message (address: {}): queue is full (size={})", incomingAddress, MAX_QUEUE_SIZE);
		}
		// The size is read after the offer, so it counts this message. Other threads may change
		// it, so the logged size can differ from the size tested.
		if(queuedMessages.size() > WARNING_QUEUE_LEVEL) {
			logger.warn("Queue size exceeding warning threshold: (size: {}, maxCapacity: {})", queuedMessages.size(), MAX_QUEUE_SIZE);
		}
	}

	@Override
	public void releaseStateReference(int messageProcessingModel,
			PduHandle pduHandle) {
		dispatcher.releaseStateReference(messageProcessingModel, pduHandle);
	}

	@Override
	public TransportMapping getTransport(Address destAddress) {
		return dispatcher.getTransport(destAddress);
	}
	
	/**
	 * Wrapper class to handle additional information about an incoming SNMP message. Stores the
	 * time the message was inserted into the queue, allowing tracking of processing times and 
	 * appropriate logging messages.
	 */
	class MessageTask implements Runnable {
		
		private TransportMapping sourceTransport;
		private Address incomingAddress;
		private ByteBuffer wholeMessage;
		private TransportStateReference tmStateReference;
		
		private long insertionTime;
		
		public MessageTask(TransportMapping sourceTransport, Address incomingAddress,
				ByteBuffer wholeMessage, TransportStateReference tmStateReference) {
			this.sourceTransport = sourceTransport;
			this.incomingAddress = incomingAddress;
			this.wholeMessage = wholeMessage;
			this.tmStateReference = tmStateReference;
		}
		
		public void setInsertionTime() {
			insertionTime = System.currentTimeMillis();
		}
		
		/**
		 * Milliseconds on the wall clock, so a system clock change can skew the result.
		 */
		public long timeSinceInsertion() {
			return System.currentTimeMillis() - insertionTime;
		}

		@Override
		public void run() {
			// This runs on a worker pool thread. With more than one pool thread, the decorated
			// dispatcher receives concurrent processMessage calls.
			dispatcher.processMessage(sourceTransport, incomingAddress, wholeMessage, tmStateReference);
		}
	}
	
	/**
	 * The instance of {@link Runnable} that is triggered on an independent thread and keeps taking messages off the queue and asynchronously processing them
	 * using the thread pool specified during construction of the enclosing class.
	 */
	private class DequeueTask implements Runnable {

		private BlockingQueue<MessageTask> messageQueue;
		private ExecutorService executorService;

		public DequeueTask(BlockingQueue<MessageTask> queuedMessages, ExecutorService executorService) {
			this.messageQueue = queuedMessages;
			this.executorService = executorService;
		}

		@Override
		public void run() {
			MessageTask task;
			try {
				while(true) {
					// Blocks while the queue is empty.
					task = messageQueue.take();
					// Measures queue waiting time only, not processing time. It is recomputed for
					// the log, so the logged value can be slightly higher.
					if(task.timeSinceInsertion() > 3000) {
						logger.warn("Message took more than 3 seconds to be picked up for processing(time taken={})", task.timeSinceInsertion());
					}
					// If the pool rejects the task, the exception leaves the loop and this thread
					// stops taking messages.
					executorService.execute(task);
				}
			} catch (InterruptedException e) {
				logger.warn("Message dispatcher interrupted while processing SNMP response", e);
			}
		}
	}
	
	/**
	 * Only the drain thread's executor is shut down, interrupting the drain loop's wait. The worker
	 * pool passed to the constructor is left untouched.
	 */
	public void shutDown() {
		logger.info("Shutting down queue processing service");
		queueProcessingService.shutdownNow();
	}

}
