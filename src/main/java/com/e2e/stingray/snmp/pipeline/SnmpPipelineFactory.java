package com.e2e.stingray.snmp.pipeline;

import com.e2e.stingray.core.data.model.snmp.SnmpCollection;
import com.e2e.stingray.core.service.snmp.SnmpCollectionService;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

/**
 * SNMP 指标管道对象构造工厂类。
 */
@ApplicationScoped
public class SnmpPipelineFactory {

    @Inject
    private SnmpCollectionService snmpCollectionService;

    /**
     * Create a discovery pipeline from the SNMP collections of the "discovery" group.
     * @return a SnmpPipeline with configuration applied.  Add users before executing
     */
    public SnmpDiscoveryPipeline createDiscoveryPipeline() {
        // Each collection in the group is cast to DeviceConfig. Iteration order becomes the order
        // of the state chain.
        Iterable<SnmpCollection> collections =
                snmpCollectionService.retrieveSnmpCollectionsByGroup("discovery");
        SnmpDiscoveryPipeline pipeline = new SnmpDiscoveryPipeline();
        collections.forEach(c -> {
            DeviceConfig deviceConfig = (DeviceConfig)c;
            // Links the operation list and the post-SNMP operation back to their config, so their
            // isFinal can delegate to it.
            deviceConfig.getSnmpOperations().setParent(deviceConfig);
            ((GenericDiscoveryState)deviceConfig.getPostSnmpOperation())
                    .setParent(deviceConfig);
            pipeline.addDeviceConfig(deviceConfig);
        });
        return pipeline;
    }

    /**
     * Creates instance of SnmpCollectionPipeline from corresponding
     *  collection.
     *
     * @param collectionId the collection id
     * @return the snmp collection pipeline
     */
    public SnmpCollectionPipeline createCollectionPipeline(String collectionId) {
        SnmpCollection collection = snmpCollectionService.retrieveSnmpCollection(collectionId);
        DeviceConfig deviceConfig = (DeviceConfig)collection;
        // Same parent linking as discovery. The single config also becomes the pipeline's initial
        // state.
        deviceConfig.getSnmpOperations().setParent(deviceConfig);
        ((GenericDiscoveryState)deviceConfig.getPostSnmpOperation())
                .setParent(deviceConfig);
        SnmpCollectionPipeline pipeline = new SnmpCollectionPipeline();
        pipeline.addDeviceConfig(deviceConfig);
        return pipeline;
    }

}
