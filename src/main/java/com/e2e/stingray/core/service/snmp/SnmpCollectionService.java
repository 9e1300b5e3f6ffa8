/*
 * Serves read-only lookups of SNMP collection profiles, by group and by id, from a JSON array on
 * the classpath, parsing the whole resource on every call so each caller gets its own objects.
 */
package com.e2e.stingray.core.service.snmp;

import com.e2e.stingray.core.data.model.snmp.SnmpCollection;
import com.e2e.stingray.core.service.configuration.ConfigurationService;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.ApplicationScoped;

/**
 * The SNMP device profiles shipped in the resource snmp-collections.json. Each call reads them
 * anew, since pipelines link the profiles they are given.
 */
@ApplicationScoped
public class SnmpCollectionService {

    private static final String RESOURCE = "snmp-collections.json";

    /**
     * @return the group's profiles in their order
     */
    public Iterable<SnmpCollection> retrieveSnmpCollectionsByGroup(String group) {
        // The group must not be null. Profiles without an order come last, and the stable sort
        // keeps resource order among equal orders: orders 2, null, 1 come out as 1, 2, null.
        return readCollections().stream().filter(c -> group.equals(c.getGroup()))
                .sorted(Comparator.comparing(SnmpCollection::getOrder, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    /**
     * @return the profile, null when there is none with that id
     */
    public SnmpCollection retrieveSnmpCollection(String id) {
        return readCollections().stream().filter(c -> id.equals(c.getId())).findFirst().orElse(null);
    }

    private List<SnmpCollection> readCollections() {
        // The resource is looked up on this class's class loader, so it must sit at the root of
        // the classpath; the stream is closed after parsing.
        try (InputStream in = SnmpCollectionService.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            return ConfigurationService.MAPPER.readValue(in, new TypeReference<List<SnmpCollection>>() {
            });
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
    }
}
