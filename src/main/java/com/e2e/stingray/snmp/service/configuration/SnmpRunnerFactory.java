/*
 * Produces three application-scoped SnmpRunner beans, told apart by the discovery, collection and
 * change qualifiers. All three are built by one private helper and differ only in their
 * thread-name pattern. The helper reads SnmpConfiguration, creates an SNMP4JRunner with the
 * request intervals, gives it a fixed-size daemon thread pool, then initializes it, starts it
 * listening and registers the configured v3 users, in that order. If any of those steps throws an
 * IOException, it is logged and rethrown unchecked, so the bean is never produced.
 */
package com.e2e.stingray.snmp.service.configuration;

import com.e2e.stingray.core.data.model.configuration.SnmpConfiguration;
import com.e2e.stingray.core.data.model.snmp.SnmpV3User;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.task.TaskService;
import com.e2e.stingray.snmp.SNMP4JRunner;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.configuration.SnmpChangeConfig;
import com.e2e.stingray.snmp.configuration.SnmpCollectionConfig;
import com.e2e.stingray.snmp.configuration.SnmpDiscoveryConfig;
import com.e2e.stingray.snmp.configuration.SnmpServiceProperties;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnmpRunnerFactory
{
	private static final Logger logger = LoggerFactory.getLogger(SnmpRunnerFactory.class);

	/**
	 * Passed unchanged to every runner's initialize call, so all three runners share one socket
	 * timeout.
	 */
	private static final int SNMP_SOCKET_TIMEOUT = 1000;

	@Produces
	@ApplicationScoped
	@SnmpDiscoveryConfig
	public SnmpRunner getSnmpDiscoveryRunner(ConfigurationService configurationService, TaskService taskService,
			SnmpServiceProperties snmpServiceProperties)
	{
		// ThreadFactoryBuilder fills %d with a counter that starts at 0, so threads are named
		// snmp-discovery-thread-0, snmp-discovery-thread-1 and so on.
		return getSnmpRunner(configurationService, taskService, snmpServiceProperties, "snmp-discovery-thread-%d");
	}

	@Produces
	@ApplicationScoped
	@SnmpCollectionConfig
	public SnmpRunner getSnmpCollectionRunner(ConfigurationService configurationService, TaskService taskService,
			SnmpServiceProperties snmpServiceProperties)
	{
		return getSnmpRunner(configurationService, taskService, snmpServiceProperties, "snmp-collection-thread-%d");
	}

	@Produces
	@ApplicationScoped
	@SnmpChangeConfig
	public SnmpRunner getSnmpConfigRunner(ConfigurationService configurationService, TaskService taskService,
			SnmpServiceProperties snmpServiceProperties)
	{
		return getSnmpRunner(configurationService, taskService, snmpServiceProperties, "snmp-config-thread-%d");
	}

	/**
	 * Each call builds its own runner and pool, so the three beans never share threads. The
	 * configuration is read once per bean, at creation time.
	 */
	private SnmpRunner getSnmpRunner(ConfigurationService configurationService, TaskService taskService,
			SnmpServiceProperties snmpServiceProperties, String threadNameFormat)
	{
		SnmpConfiguration snmpConfiguration = configurationService.retrieveConfiguration(SnmpConfiguration.class);

		SNMP4JRunner snmpRunner =
				new SNMP4JRunner(snmpConfiguration.getRequestInterval(),
						snmpConfiguration.getSameHostRequestInterval());

		// Core and maximum size are both numThreads, so the pool stays at that size. Because the
		// LinkedBlockingQueue is unbounded, extra work waits in the queue and is never rejected.
		ThreadPoolExecutor snmpDispatcherThreadPool = new ThreadPoolExecutor(
				snmpConfiguration.getNumThreads(),
				snmpConfiguration.getNumThreads(),
				0L,
				TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue());

		// The factory is set before initialize hands the pool to the runner, so every worker
		// thread gets the pattern name. Daemon threads do not keep the JVM alive on their own.
		snmpDispatcherThreadPool.setThreadFactory(new ThreadFactoryBuilder().setNameFormat(threadNameFormat).setDaemon(true).build());

		try
		{
			// Initialization must come before listen, and users are added only once the runner is
			// listening.
			snmpRunner.initialize(snmpConfiguration, snmpDispatcherThreadPool, taskService, SNMP_SOCKET_TIMEOUT);
			snmpRunner.listen();
			// The session knows only the v3 users given to it, so the configured ones are added.
			snmpRunner.updateUsers(snmpServiceProperties.getSnmpUsers(null,
					snmpConfiguration.getUsers().stream().map(SnmpV3User::getId).collect(Collectors.toList()), null));

			return snmpRunner;
		}
		catch (IOException e)
		{
			logger.error("couldn't initialize SNMP runner", e);
			// Throwing unchecked makes the producer method fail bean creation. The IOException
			// details appear only in the log entry above.
			throw new RuntimeException("Could not initialize SNMP runner");
		}
	}

}
