/*
 * Stand-in for the printers on the network and the driver below EpsonPrint: a device, not
 * rebuilt. It answers for the printers listed in a data file (stubs/printers.properties, or the
 * file named by the system property printer.stub.file), read again at each question, and writes
 * every page it is sent into an output folder (target/printed, or printer.stub.out) with one line
 * per job in jobs.txt.
 */
package printer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public final class PrinterNetwork {

    /** Printer states in getStatus's answer. */
    public static final int STATE_IDLE = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_PRINTING = 2;

    /** The answer when no printer answers at the address. */
    public static final int NO_ANSWER = -1100;

    /** The running job of each printer address: {job number, pages received}. */
    private static final HashMap<String, int[]> sJobs = new HashMap<String, int[]>();

    private PrinterNetwork() {
    }

    private static Properties printers() {
        Properties properties = new Properties();
        String path = System.getProperty("printer.stub.file", "stubs/printers.properties");
        try {
            InputStream in = new FileInputStream(path);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            System.err.println("printer stand-in: cannot read " + path + ": " + e);
        }
        return properties;
    }

    /** The key of the printer at the address, or null when none is there. */
    private static String keyOf(Properties printers, String address) {
        for (String key : printers.getProperty("printers", "").split(",")) {
            key = key.trim();
            if (key.length() > 0 && printers.getProperty(key + ".address", "").equals(address)) {
                return key;
            }
        }
        return null;
    }

    /**
     * The printers that answer a search: all of them for a null address, else the one there.
     * Each is {name, address}.
     */
    public static List<String[]> search(String address) {
        Properties printers = printers();
        List<String[]> found = new ArrayList<String[]>();
        for (String key : printers.getProperty("printers", "").split(",")) {
            key = key.trim();
            String at = printers.getProperty(key + ".address");
            if (key.length() > 0 && at != null && (address == null || address.equals(at))) {
                found.add(new String[] { printers.getProperty(key + ".name", key), at });
            }
        }
        return found;
    }

    /** The printer's media table as it states it, or null when no printer answers. */
    public static String getMedia(String address) {
        return answer(address, "media");
    }

    /** The printer's inks as "colour:level ...", or null when no printer answers. */
    public static String getInk(String address) {
        return answer(address, "ink");
    }

    private static String answer(String address, String what) {
        Properties printers = printers();
        String key = keyOf(printers, address);
        return (key == null) ? null : printers.getProperty(key + "." + what, "").trim();
    }

    /** {state, error code}, or null when no printer answers. */
    public static int[] getStatus(String address) {
        Properties printers = printers();
        String key = keyOf(printers, address);
        if (key == null) {
            return null;
        }
        int error = Integer.parseInt(printers.getProperty(key + ".error", "0").trim());
        int state;
        if (error != 0) {
            state = STATE_ERROR;
        } else {
            synchronized (sJobs) {
                state = sJobs.containsKey(address) ? STATE_PRINTING : STATE_IDLE;
            }
        }
        return new int[] { state, error };
    }

    /** Starts a job on the printer and writes its settings line into jobs.txt. */
    public static void startJob(String address, String settings) {
        File out = outputFolder();
        File log = new File(out, "jobs.txt");
        synchronized (sJobs) {
            int job = 1;
            try {
                if (log.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(log));
                    while (reader.readLine() != null) {
                        job++;
                    }
                    reader.close();
                }
                FileWriter writer = new FileWriter(log, true);
                writer.write("job" + job + " " + address + " " + settings + "\n");
                writer.close();
            } catch (IOException e) {
                System.err.println("printer stand-in: cannot write " + log + ": " + e);
            }
            sJobs.put(address, new int[] { job, 0 });
        }
    }

    /**
     * Sends a page of the running job. A printer in error refuses it with its error code.
     */
    public static int sendPage(String address, String bitmapFile) {
        int[] status = getStatus(address);
        if (status == null) {
            return NO_ANSWER;
        }
        if (status[0] == STATE_ERROR) {
            return status[1];
        }
        synchronized (sJobs) {
            int[] job = sJobs.get(address);
            job[1]++;
            File page = new File(outputFolder(), "job" + job[0] + "-page" + job[1] + ".bmp");
            try {
                copy(new File(bitmapFile), page);
            } catch (IOException e) {
                System.err.println("printer stand-in: cannot write " + page + ": " + e);
            }
        }
        return 0;
    }

    public static void endJob(String address) {
        synchronized (sJobs) {
            sJobs.remove(address);
        }
    }

    private static File outputFolder() {
        File out = new File(System.getProperty("printer.stub.out", "target/printed"));
        out.mkdirs();
        return out;
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
