/*
 * Carries out the operating-system steps of a service update: starting, stopping and installing
 * services, swapping init scripts, changing a service's minimum heap, and flushing disks. Each
 * service method checks isWindows and then either drives the procrun launcher at
 * systemPath/serviceName.exe with a //XX//serviceName command, or acts on the script
 * /etc/init.d/serviceName. Every external command goes through run, which waits for the process
 * and turns a non-zero exit code into an IOException carrying the command's output.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Services: init.d scripts under /etc/init.d on Linux, procrun launchers named after the service
 * inside systemPath on Windows.
 */
public class PlatformUtils {

    private static final String INIT_D = "/etc/init.d/";

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    public static boolean isRaspberry() {
        Path model = Paths.get("/proc/device-tree/model");
        try {
            // The os.name test short-circuits first, so /proc is read only on Linux; a read that
            // fails after the readability check still yields false.
            return System.getProperty("os.name").equals("Linux") && Files.isReadable(model)
                    && new String(Files.readAllBytes(model), StandardCharsets.UTF_8).contains("Raspberry Pi");
        } catch (IOException e) {
            return false;
        }
    }

    public static void stopService(String systemPath, String serviceName) throws Exception {
        if (isWindows()) {
            run(procrun(systemPath, serviceName), "//SS//" + serviceName);
        } else {
            run(INIT_D + serviceName, "stop");
        }
    }

    public static void startService(String systemPath, String serviceName) throws Exception {
        if (isWindows()) {
            run(procrun(systemPath, serviceName), "//ES//" + serviceName);
        } else {
            run(INIT_D + serviceName, "start");
        }
    }

    public static void updateScripts(String scriptFile, String serviceName) throws IOException {
        FileUtils.copy(scriptFile, INIT_D + serviceName, true);
        // setExecutable(true, false) grants execute to every user, not only the owner, and reports
        // failure by returning false rather than throwing.
        if (!new File(INIT_D + serviceName).setExecutable(true, false)) {
            throw new IOException("Cannot make " + INIT_D + serviceName + " executable");
        }
    }

    public static void installService(String systemPath, String displayName, String description,
            String startClass, String serviceName, String jarName, String minHeapMb) throws Exception {
        if (isWindows()) {
            run(procrun(systemPath, serviceName), "//IS//" + serviceName,
                    "--DisplayName=" + displayName,
                    "--Description=" + description,
                    "--Startup=auto",
                    "--StartMode=jvm",
                    "--StartClass=" + startClass,
                    "--StopMode=jvm",
                    "--StopClass=" + startClass,
                    "--Classpath=" + systemPath + "/" + jarName,
                    "--JvmMs=" + minHeapMb);
        } else {
            // update-rc.d registers the script already in /etc/init.d with its default runlevels;
            // it does not copy the script.
            run("update-rc.d", serviceName, "defaults");
        }
    }

    public static void updateMinServiceHeap(String systemPath, String serviceName, String megabytes) throws Exception {
        if (isWindows()) {
            run(procrun(systemPath, serviceName), "//US//" + serviceName, "--JvmMs=" + megabytes);
            return;
        }
        Path script = Paths.get(INIT_D + serviceName);
        String text = new String(Files.readAllBytes(script), StandardCharsets.UTF_8);
        // Matches an -Xms value with an optional k, m or g unit, such as -Xms256m or -Xms512; find
        // only proves that at least one is present.
        Matcher option = Pattern.compile("-Xms\\d+[kKmMgG]?").matcher(text);
        if (!option.find()) {
            throw new IOException("No -Xms option in " + script);
        }
        // replaceAll rewrites every -Xms option and always writes megabytes: with megabytes
        // "1024", both "-Xms64m" and "-Xms1g" become "-Xms1024m".
        Files.write(script, option.replaceAll("-Xms" + megabytes + "m").getBytes(StandardCharsets.UTF_8));
    }

    public static void updateEtcFile(String folder, String fileName) throws IOException {
        FileUtils.copy(folder + "/" + fileName, "/etc/" + fileName, true);
    }

    public static void installAptPackage(String name) throws Exception {
        run("apt-get", "install", "-y", name);
    }

    public static void flushDisk() throws Exception {
        if (!isWindows()) {
            run("sync");
        }
    }

    private static String procrun(String systemPath, String serviceName) {
        return systemPath + "/" + serviceName + ".exe";
    }

    /**
     * Runs a command and waits for it. The output goes through a file rather than a pipe, so a
     * daemon that a start script leaves running cannot hold this wait open.
     */
    private static void run(String... command) throws Exception {
        File output = File.createTempFile("updater", ".out");
        try {
            // Standard error is merged into the same file, so the exception message holds both
            // streams.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException(String.join(" ", command) + " exited with " + exitCode + ": "
                        + new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).trim());
            }
        } finally {
            // Runs on success and on failure; File.delete returns false instead of throwing if the
            // file cannot be removed.
            output.delete();
        }
    }
}
