package com.ixsadex.apollo.scheduler;

import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemReadStore;
import com.ixsadex.apollo.component.ScheduledRunnableComponent;
import com.ixsadex.apollo.startup.WhenReady;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This ScheduleRegistrar takes a {@link SchedulerStore},{@link CuratorComponent} and {@link ScheduledRunnableComponent}
 * as constructor arguments. Sub-classes are expected to have an init method annotated with {@link WhenReady}
 * that calls the init(SchedulerClientResource) method from this class.
 *
 * When the init method is called a new Runnable is scheduled once under this class's name,
 * with a 1 minute delay.
 *
 * The Runnable registers the list of schedules returned by getSchedulesToRegister.
 * This list must be implemented in the sub-class and it should only contain Schedule objects that will be registered.
 * If a schedule with the same id already exists, it will not be registered, otherwise the Schedule will be registered.
 * @see com.ixsadex.apollo.scheduler.DefaultLogCleanupScheduleRegistrar
 */
public abstract class AbstractDefaultScheduleRegistrar {
    private final Logger LOG = LoggerFactory.getLogger(getClass());
    private static final String LOCK_ZNODE = "/locks/" + AbstractDefaultScheduleRegistrar.class.getSimpleName();

    private SchedulerClientResource schedulerClientResource;
    private final SchedulerStore schedulerStore;
    private final CuratorComponent curatorComponent;
    private final ScheduledRunnableComponent scheduler;


    protected abstract List<Schedule> getSchedulesToRegister();

    public AbstractDefaultScheduleRegistrar(SchedulerStore schedulerStore, CuratorComponent curatorComponent, ScheduledRunnableComponent scheduler) {
        this.schedulerStore = schedulerStore;
        this.curatorComponent = curatorComponent;
        this.scheduler = scheduler;
    }

    @WhenReady
    public void init(SchedulerClientResource schedulerClientResource){
        this.schedulerClientResource = schedulerClientResource;
        registerWithDelay();
    }

    private void registerWithDelay() {
        //Wrapper to allow us to setup both the delay and the zk lock
        scheduler.scheduleOnce(getClass().getName(), new Runnable() {
            @Override
            public void run() {
                InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
                try {
                    lock.acquire();
                } catch (Exception e) {
                    LOG.warn("Could not acquire Zk lock; not registering default schedules", e);
                    return;
                }
                try {
                    LOG.info("### Registering default schedules " + this);
                    registerSchedules();
                } catch (RESTError restError) {
                    LOG.error("Could not register default schedules", restError);
                } finally {
                    try {
                        lock.release();
                    } catch (Exception e) {
                        LOG.warn("Could not release Zk lock", e);
                    }
                }
            }
        },1, TimeUnit.MINUTES);
    }

    private void registerSchedules() throws RESTError {
        for(final Schedule schedule : getSchedulesToRegister()){
            registerScheduleIfNecessary(schedule);
        }
    }

    private void registerScheduleIfNecessary(Schedule schedule) throws RESTError {
        if(schedule!=null) {
            if(schedule.id!=null) {
                String scheduleName = schedule.id;
                final ItemReadStore.ItemAndVersion<Schedule> itemAndVersionSchedule = schedulerStore.getItem(scheduleName);

                if (itemAndVersionSchedule.isPresent()) {
                    LOG.info("Schedule '" + scheduleName + "' already exists. Not registering");
                } else {
                    LOG.info("Registering Schedule '" + scheduleName + "'");
                    schedulerClientResource.addSchedule(schedule);
                }
            }else{
                LOG.error("No 'id' defined for schedule: "+ schedule.toString());
            }
        }
    }
}
