package com.e2e.stingray.snmp.service.configuration;

import com.e2e.stingray.core.data.model.configuration.SnmpConfiguration;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.e2e.stingray.core.service.task.TaskService;
import com.e2e.stingray.snmp.SNMP4JRunner;
import com.e2e.stingray.snmp.SnmpRunner;
import com.e2e.stingray.snmp.configuration.SnmpChangeConfig;
import com.e2e.stingray.snmp.configuration.SnmpCollectionConfig;
import com.e2e.stingray.snmp.configuration.SnmpDiscoveryConfig;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnmpRunnerFactory
{
	private static final Logger logger = LoggerFactory.getLogger(SnmpRunnerFactory.class);

	private static final int SNMP_SOCKET_TIMEOUT = 1000;

	@Produces
	@ApplicationScoped
	@SnmpDiscoveryConfig
	public SnmpRunner getSnmpDiscoveryRunner(ConfigurationService configurationService, TaskService taskService)
	{
		return getSnmpRunner(configurationService, taskService, "snmp-discovery-thread-%d");
	}

	@Produces
	@ApplicationScoped
	@SnmpCollectionConfig
	public SnmpRunner getSnmpCollectionRunner(ConfigurationService configurationService, TaskService taskService)
	{
		return getSnmpRunner(configurationService, taskService, "snmp-collection-thread-%d");
	}

	@Produces
	@ApplicationScoped
	@SnmpChangeConfig
	public SnmpRunner getSnmpConfigRunner(ConfigurationService configurationService, TaskService taskService)
	{
		return getSnmpRunner(configurationService, taskService, "snmp-config-thread-%d");
	}

	private SnmpRunner getSnmpRunner(ConfigurationService configurationService, TaskService taskService, String threadName)
	{
		SnmpConfiguration snmpConfiguration = configurationService.retrieveConfiguration(SnmpConfiguration.class);

		SNMP4JRunner snmpRunner =
				new SNMP4JRunner(snmpConfiguration.getRequestInterval(),
						snmpConfiguration.getSameHostRequestInterval());

		ThreadPoolExecutor snmpDispatcherThreadPool = new ThreadPoolExecutor(
				snmpConfiguration.getNumThreads(),
				snmpConfiguration.getNumThreads(),
				0L,
				TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue());

		snmpDispatcherThreadPool.setThreadFactory(new ThreadFactoryBuilder().setNameFormat(threadName).setDaemon(true).build());

		try
		{
			snmpRunner.initialize(snmpConfiguration, snmpDispatcherThreadPool, taskService, SNMP_SOCKET_TIMEOUT);
			snmpRunner.listen();

			return snmpRunner;
		}
		catch (IOException e)
		{
			logger.error("couldn't initialize SNMP runner", e);
			throw new RuntimeException("Could not initialize SNMP runner");
		}
	}

}
