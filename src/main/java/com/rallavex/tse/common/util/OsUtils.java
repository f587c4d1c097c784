package com.rallavex.tse.common.util;

import com.rallavex.tse.common.util.monitor.Cpu;
import com.rallavex.tse.common.util.monitor.FileSys;
import com.rallavex.tse.common.util.monitor.Jvm;
import com.rallavex.tse.common.util.monitor.Mem;
import com.rallavex.tse.common.util.monitor.Sys;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the state of this machine and JVM from the JDK's management beans.
 */
public class OsUtils {

    public static Cpu getCpu() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Cpu cpu = new Cpu();
        cpu.setLoadAverage(os.getSystemLoadAverage());
        cpu.setCpuNum(os.getAvailableProcessors());
        return cpu;
    }

    public static Mem getMemory() {
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        Mem mem = new Mem();
        mem.setTotal(os.getTotalMemorySize());
        mem.setFree(os.getFreeMemorySize());
        mem.setUsed(mem.getTotal() - mem.getFree());
        return mem;
    }

    public static Jvm getJvm() {
        Runtime runtime = Runtime.getRuntime();
        Jvm jvm = new Jvm();
        jvm.setTotal(runtime.totalMemory());
        jvm.setFree(runtime.freeMemory());
        jvm.setMax(runtime.maxMemory());
        jvm.setVersion(System.getProperty("java.version"));
        jvm.setHome(System.getProperty("java.home"));
        return jvm;
    }

    public static Sys getSys() {
        Sys sys = new Sys();
        try {
            sys.setComputerName(InetAddress.getLocalHost().getHostName());
        } catch (IOException e) {
            sys.setComputerName("unknown");
        }
        sys.setOsName(System.getProperty("os.name"));
        sys.setOsArch(System.getProperty("os.arch"));
        sys.setUserDir(System.getProperty("user.dir"));
        return sys;
    }

    /**
     * A store whose sizes can't be read is left out.
     */
    public static List<FileSys> listFileSystem() {
        List<FileSys> fileSysList = new ArrayList<>();
        for (FileStore store : FileSystems.getDefault().getFileStores()) {
            try {
                FileSys fileSys = new FileSys();
                fileSys.setDirName(store.toString());
                fileSys.setTypeName(store.type());
                fileSys.setTotal(store.getTotalSpace());
                fileSys.setFree(store.getUsableSpace());
                fileSys.setUsed(fileSys.getTotal() - fileSys.getFree());
                fileSysList.add(fileSys);
            } catch (IOException ignored) {
                // unreadable store
            }
        }
        return fileSysList;
    }

    public static String getProcessId() {
        return String.valueOf(ManagementFactory.getRuntimeMXBean().getPid());
    }
}
