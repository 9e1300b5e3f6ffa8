/*
 * Gives each SNMP collector subclass a static SnmpDeviceCollectionService to call from run. The
 * nested initializer gets the service by injection and copies it into the static field in its
 * @PostConstruct step.
 */
package com.e2e.stingray.snmp.collectors;

import com.e2e.stingray.common.cdi.Initializer;
import com.e2e.stingray.core.data.model.collection.Collector;
import com.e2e.stingray.snmp.service.SnmpDeviceCollectionService;

import javax.annotation.PostConstruct;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/**
 * Convenience abstract class for {@link com.e2e.stingray.core.data.model.collection.Collector}s
 * implemented using the {@link SnmpDeviceCollectionService}
 */
public abstract class SnmpCollector extends Collector {

	/**
	 * Stays null until SnmpCollectorInitializer.init runs, so run must not be called before then.
	 */
	protected static SnmpDeviceCollectionService collectionService;

	@Initializer
	@ApplicationScoped
	static class SnmpCollectorInitializer {

	    @Inject
	    private SnmpDeviceCollectionService collectionService;

	    @PostConstruct
	    private void init() {
	    	SnmpCollector.collectionService = collectionService;
	    }

	}

}
