/*
 * Gives the application one shared scheduler for delayed one-off tasks, sized to the processor
 * count and stopped with the bean.
 */
package com.e2e.stingray.core.service.task;

import com.e2e.stingray.core.data.model.schedule.ScheduleTimeUnit;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;

/**
 * Runs tasks after a delay on a pool of daemon threads.
 */
@ApplicationScoped
public class TaskService {

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(
            Runtime.getRuntime().availableProcessors(),
            new ThreadFactoryBuilder().setNameFormat("TaskService-%d").setDaemon(true).build());

    public ScheduledFuture<?> scheduleOnce(Runnable task, long delay, ScheduleTimeUnit unit) {
        // The platform's time unit is mapped to a TimeUnit, and the returned future lets the
        // caller cancel the task before it runs.
        return scheduler.schedule(task, delay, unit.getTimeUnit());
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts running tasks and drops those still waiting.
        scheduler.shutdownNow();
    }
}
