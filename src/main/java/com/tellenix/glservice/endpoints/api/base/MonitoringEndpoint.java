/*
 * Gives subclasses the services a monitoring API reads from: reservation data, scheduler and sync
 * state, database size and sessions, client activity, timing, metrics, cluster membership and the
 * connection pool. Spring fills each protected field through its setter. Setters marked required =
 * false are not called when no matching bean exists, so those fields stay null and every reader
 * must check them first. The other dependencies must resolve at startup, or the context fails to
 * start.
 */
package com.tellenix.glservice.endpoints.api.base;

import com.tellenix.glservice.Metrics;
import com.tellenix.glservice.db.DbSizeMonitor;
import com.tellenix.glservice.db.H2SessionInspector;
import com.tellenix.glservice.interfaces.ClientActivity;
import com.tellenix.glservice.interfaces.JGroupsService;
import com.tellenix.glservice.interfaces.dbservice.ReservationService;
import com.tellenix.glservice.jconfig.ExecutionTimeAspect;
import com.tellenix.glservice.scheduling.TimerStatus;
import com.tellenix.glservice.sync.SyncStatistics;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.actuate.metrics.MetricsEndpoint;

public class MonitoringEndpoint extends ApiBase {

    protected ReservationService reservationService;
    protected TimerStatus clientExpiryScheduler;
    protected TimerStatus syncScheduler;
    protected DbSizeMonitor dbSizeMonitor;
    protected ClientActivity clientActivity;
    protected ExecutionTimeAspect execTimeAspect;
    protected Metrics metricsUtil;
    protected MetricsEndpoint metricReader;
    protected H2SessionInspector informationSchema;
    protected SyncStatistics syncStatistics;
    protected JGroupsService jgroupsService;
    /**
     * Only the pool's MXBean is kept, not the data source itself. It stays null when no data
     * source bean qualified as dataSource is available.
     */
    protected HikariPoolMXBean hikariPoolBean;

    /**
     * The qualifier picks the bean named dataSource. Because the dependency is optional, this
     * setter is skipped entirely when that bean is absent.
     */
    @Autowired(required = false)
    @Qualifier("dataSource")
    public void setMxPool(HikariDataSource mxPool) {
        this.hikariPoolBean = mxPool.getHikariPoolMXBean();
    }

    @Autowired
    public void setResService(ReservationService reservationService) {
        this.reservationService = reservationService;
    }

    /**
     * The qualifier decides which TimerStatus bean arrives here, so the expiry status never gets
     * mixed up with the sync timer injected below.
     */
    @Autowired(required = false)
    @Qualifier("cliexpt")
    public void setClientExpiry(TimerStatus clientExpiryScheduler) {
        this.clientExpiryScheduler = clientExpiryScheduler;
    }

    /**
     * Selected by name, so the sync status is kept separate from the client expiry status above.
     * It may remain null.
     */
    @Autowired(required = false)
    @Qualifier("synctimer")
    public void setSync(TimerStatus syncScheduler) {
        this.syncScheduler = syncScheduler;
    }

    /**
     * Optional: when no such bean exists, dbSizeMonitor stays null.
     */
    @Autowired(required = false)
    public void setDbSizeMonitor(DbSizeMonitor dbSizeMonitor) {
        this.dbSizeMonitor = dbSizeMonitor;
    }

    @Autowired
    public void setClientActivity(ClientActivity clientActivity) {
        this.clientActivity = clientActivity;
    }

    @Autowired
    public void setExecTimeAspect(ExecutionTimeAspect execTimeAspect) {
        this.execTimeAspect = execTimeAspect;
    }

    @Autowired
    public void setMetricsUtil(Metrics metricsUtil) {
        this.metricsUtil = metricsUtil;
    }

    @Autowired
    public void setMetricReader(MetricsEndpoint metricReader) {
        this.metricReader = metricReader;
    }

    /**
     * Optional like the other beans with required = false, so informationSchema, syncStatistics
     * and jgroupsService can each be null at request time.
     */
    @Autowired(required = false)
    public void setInformationSchema(H2SessionInspector informationSchema) {
        this.informationSchema = informationSchema;
    }

    @Autowired(required = false)
    public void setSyncStatistics(SyncStatistics syncStatistics) {
        this.syncStatistics = syncStatistics;
    }

    @Autowired(required = false)
    public void setJgroups(JGroupsService jgroups) {
        this.jgroupsService = jgroups;
    }

}
