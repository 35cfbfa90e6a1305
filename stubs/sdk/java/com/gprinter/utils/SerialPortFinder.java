/*
 * Stand-in for the Gprinter SDK (served by no registry): lists the serial ports of the device
 * from the kernel's tty drivers.
 */
package com.gprinter.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortFinder {
    private static final String DRIVERS = "/proc/tty/drivers";

    /**
     * The /dev nodes of every driver that /proc/tty/drivers lists as "serial"; empty when there
     * are none or the file cannot be read.
     */
    public String[] getAllDevices() {
        List<String> devices = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(DRIVERS))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) {
                    continue;
                }
                File root = new File(fields[1]);
                File[] nodes = root.getParentFile().listFiles();
                if (nodes == null) {
                    continue;
                }
                for (File node : nodes) {
                    if (node.getAbsolutePath().startsWith(root.getAbsolutePath())) {
                        devices.add(node.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            LogUtils.e("SerialPortFinder", e);
        }
        return devices.toArray(new String[0]);
    }
}
