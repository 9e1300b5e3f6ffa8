/*
 * Wraps a list of SNMP contexts as an iterator, fixing numHosts to the list size at construction;
 * iteration and removal go straight to the list's own iterator.
 */
package com.e2e.stingray.snmp.pipeline;

import java.util.Iterator;
import java.util.List;

public class SnmpHostQueue implements Iterator<SnmpContext> {

    final int numHosts;
    final Iterator<SnmpContext> it;

    public SnmpHostQueue(List<SnmpContext> list ) {
        this.numHosts = list.size();
        this.it = list.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public SnmpContext next() {
        return it.next();
    }

    @Override
    public void remove() {
        it.remove();
    }
}
