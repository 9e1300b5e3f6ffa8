/*
 * Records change request progress by logging the request name, run id, status and message of each
 * result detail; nothing is stored.
 */
package com.e2e.stingray.core.service.changemanagement;

import com.e2e.stingray.core.data.model.changemanagement.ChangeResultDetail;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the progress of change request runs; each update is logged.
 */
@ApplicationScoped
public class ChangeRequestService {

    private static final Logger logger = LoggerFactory.getLogger(ChangeRequestService.class);

    public void updateChangeResultDetail(String changeRequestName, String runId, ChangeResultDetail changeResult) {
        // changeResult must not be null; a null status or message is logged as null.
        logger.info("Change request {} run {}: {} {}", changeRequestName, runId, changeResult.getStatus(),
                changeResult.getMessage());
    }
}
