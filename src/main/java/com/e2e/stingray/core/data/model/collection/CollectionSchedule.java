/*
 * Names the collection that a scheduled run performs.
 */
package com.e2e.stingray.core.data.model.collection;

/**
 * A scheduled collection; collectionId names the SNMP profile it runs.
 */
public class CollectionSchedule {

    private String collectionId;

    /**
     * The no-argument form leaves collectionId null.
     */
    public CollectionSchedule() {
    }

    public CollectionSchedule(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getCollectionId() {
        return collectionId;
    }
}
