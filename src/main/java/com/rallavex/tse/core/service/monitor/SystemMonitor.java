/*
 * Reads process and host resources through OsUtils and decides whether the service is overloaded.
 * Memory, JVM, system and file-system figures are read fresh on each call, but CPU figures come
 * from a field that only the inner synchronizer refreshes, every four seconds. Each run compares
 * usage ratios against the MonitorProperties thresholds. When any limit is exceeded it sets
 * Monitor to busy and raises an alarm, and once all ratios are back under it returns Monitor from
 * busy to run.
 */
package com.rallavex.tse.core.service.monitor;

import com.rallavex.tse.common.util.JsonUtils;
import com.rallavex.tse.common.util.OsUtils;
import com.rallavex.tse.common.util.monitor.Cpu;
import com.rallavex.tse.common.util.monitor.FileSys;
import com.rallavex.tse.common.util.monitor.Jvm;
import com.rallavex.tse.common.util.monitor.Mem;
import com.rallavex.tse.common.util.monitor.Sys;
import com.rallavex.tse.core.service.task.alarm.AlarmExecutor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 程序运行状态检测
 **/
@Component
public class SystemMonitor {

    private static final Logger log = LoggerFactory.getLogger(SystemMonitor.class);


    // 最近一次采集的 CPU 使用情况
    private Cpu cpu;


    /**
     * 资源阈值配置
     */
    @Resource
    private MonitorProperties monitorProperties;


    /**
     *   定时同步状态
     */
    private final SystemSynchronizer systemSynchronizer = new SystemSynchronizer();


    @Resource
    private AlarmExecutor alarmExecutor;

    public Mem getMemory() {
        return OsUtils.getMemory();
    }

    public List<FileSys> getFileSys() {
        return OsUtils.listFileSystem();
    }

    public Jvm getJvm() {
        return OsUtils.getJvm();
    }

    public Sys getSys() {
        return OsUtils.getSys();
    }

    public Cpu getCpu() {
        return cpu;
    }


    public String getProcessId() {
        return OsUtils.getProcessId();
    }

    /**
     *
     * @return 更新 状态 任务
     */
    public SynchronizerRunnable getSynchronizer() {
        return systemSynchronizer;
    }

    /**
     * @return 资源情况是否繁忙
     */
    public boolean checkIsBusy() {
        Cpu cpu = this.getCpu();
        Mem memory = this.getMemory();
        Jvm jvm = this.getJvm();
        double avgCpuLoadThreshold = monitorProperties.getThreshold().getAvgCpuLoad();
        double jvmUsageThreshold = monitorProperties.getThreshold().getJvmUsage();
        double memUsageThreshold = monitorProperties.getThreshold().getMemUsage();

        // Load per core is the load average divided by the CPU count, so a load of 8 on 4 cores
        // gives 2, under the default limit of 4.0. JVM usage is heap in use (total minus free)
        // against max.
        double avgCpuLoad = cpu.getLoadAverage() / cpu.getCpuNum();
        double jvmUsage = (jvm.getTotal() - jvm.getFree()) / jvm.getMax();
        double memUsage = memory.getUsed() / memory.getTotal();

            // Any single limit is enough, and each comparison is strict, so a value equal to its
            // threshold does not count as busy.
            if (avgCpuLoad > avgCpuLoadThreshold || jvmUsage > jvmUsageThreshold  || memUsage > memUsageThreshold) {
                log.warn("系统资源繁忙 :\navgCpuLoad({}):{},jvmUsage({}):{} , memUsage({}):{} , \n {}, \n {},\n {}",
                        avgCpuLoadThreshold, avgCpuLoad
                        , jvmUsageThreshold, jvmUsage, memUsageThreshold, memUsage, cpu, memory, jvm
                );
                return true;
            }


        return false;
    }

    /**
     * Works out the same three ratios as checkIsBusy and always logs them with their thresholds,
     * without changing Monitor state.
     */
    public void print() {
        Cpu cpu = this.getCpu();
        Mem memory = this.getMemory();
        Jvm jvm = this.getJvm();
        double avgCpuLoadThreshold = monitorProperties.getThreshold().getAvgCpuLoad();
        double jvmUsageThreshold = monitorProperties.getThreshold().getJvmUsage();
        double memUsageThreshold = monitorProperties.getThreshold().getMemUsage();

        double avgCpuLoad = cpu.getLoadAverage() / cpu.getCpuNum();
        double jvmUsage = (jvm.getTotal() - jvm.getFree()) / jvm.getMax();
        double memUsage = memory.getUsed() / memory.getTotal();

        log.info("当前资源情况: \n avgCpuLoad({}):{},jvmUsage({}):{} , memUsage({}):{} , \n {}, \n {},\n {}",
                avgCpuLoadThreshold, avgCpuLoad
                , jvmUsageThreshold, jvmUsage, memUsageThreshold, memUsage, cpu, memory, jvm
        );
    }

    /**
     *   系统资源同步状态
     */
    public class SystemSynchronizer implements SynchronizerRunnable {
        @Override
        public void run() {
            // 检查资源 是否繁忙
            cpu = OsUtils.getCpu();
            // The CPU sample was just refreshed, so checkIsBusy works from this run's figures.
            if (checkIsBusy()) {
                // 已经处于繁忙则忽略状态修改
                if (!Monitor.isBusy()) {
                    Monitor.setState(Monitor.BUSY_STATE);
                }
                // The alarm is raised on every busy run, not only on the move into busy.
                alarmExecutor.monitorAlarm(SystemMonitor.this);
            } else {
                // Only a busy state is reset, so a healthy sample never moves a starting or
                // stopped service to running. The reset also wakes Monitor.threadWait callers.
                if (Monitor.isBusy()) {
                    Monitor.setState(Monitor.STATE_RUN);
                }
            }
        }

        @Override
        public long intervalTime() {
            return 4;
        }

        @Override
        public TimeUnit timeUnit() {
            return TimeUnit.SECONDS;
        }
    }


    @Override
    public String toString() {
        // Memory and JVM are read fresh here, but cpu is the last sampled value and may be null.
        return "SystemMonitor : processId = " + getProcessId() + " ,cpu : " + JsonUtils.toString(this.getCpu()) + ",mem: " + JsonUtils.toString(this.getMemory()) + ",jvm: " + JsonUtils.toString(this.getJvm());
    }
}
