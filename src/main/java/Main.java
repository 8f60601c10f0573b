/*
 * Applies a staged update folder to an installed product directory, or restarts its service,
 * depending on the command-line arguments. main sets up file logging and then calls either
 * doRestart or doUpdate. doUpdate reads the installed version through getVersion. setUpdateFlags
 * turns that build number into static flags, and the rest of doUpdate reads those flags to decide
 * on a backup, service scripts, the watchdog, library cleanup and log deletion before copying the
 * new files in. All of these methods share state through static fields, so getVersion must run
 * before setUpdateFlags, and the brand and watchdog name must be resolved before the watchdog is
 * stopped or installed.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Main {

    /**
     * Shared logger, assigned by initLog; every other method assumes initLog has already run.
     */
    static Logger log;
    /**
     * File handler attached to the logger; it stays null if the log file could not be opened.
     */
    static Handler logHandler;
    static String version = "";
    static String build = "";
    /**
     * Product type read from version.nfo; getVersion uses it to override the agent, thin agent and
     * server flags.
     */
    static String producttype = "";
    /**
     * Starts true and stays true unless getVersion finds no agent version or finds a non-agent
     * product type.
     */
    static boolean isAgent = true;
    static boolean isThinAgent = false;
    static boolean isServer = false;
    /**
     * Watchdog service name, set by getWatchdogService and possibly overridden from brand.nfo;
     * both stopping and restarting the watchdog use it.
     */
    static String  wServiceName = "scWatchdog";
    static String  brand = "SimpleClicks";
    
    /**
     * Update flags; setUpdateFlags recomputes the first eight from the installed build, and the
     * others keep the values set here.
     */
    static boolean updateServiceScripts = false;
    static boolean updateWatchdog  = false;
    static boolean updateProcrun  = true;
    static boolean createBackup = false;
    static boolean installWatchdog = false;
    static boolean updateAgentMemSize = false;
    static boolean installlibnsswinbind = false;
    static boolean deleteMailLogs = false;
    static boolean deleteInterfaceLogs = false;
    static boolean deleteJettyLibs = false;
    static boolean deleteJavaxLibs = false;
    static boolean deleteHSQLLibs = false;
    static boolean deleteJacksonLibs = false;
    static boolean deleteAMQPLibs = false;
    static boolean cleanLibsDir = true;
    
    
    /**
     * With four or more arguments, the arguments are the update path, brand, system path and
     * service name. With two or three, the system path becomes /usr/local/<brand> and the service
     * name is the brand. With fewer than two, nothing runs and nothing is logged.
     */
    public static void main(String[] args) {

        if (args.length >= 4) {
            String updatePath = args[0];
            String brandName = args[1];
            String systemPath = args[2];
            String serviceName = args[3];
            
            // Logging must be set up first because both branches write to log immediately.
            initLog(systemPath);
            // The word restartservice in place of an update path means restart only, without
            // applying any files.
            if (updatePath.equalsIgnoreCase("restartservice")) {
                doRestart(systemPath, brandName, serviceName);
            } else {
                log.info("Starting SequiSoft Updater");
                doUpdate(systemPath, updatePath, brandName, serviceName);
            }
        } else if (args.length >= 2) {
            String updatePath = args[0];
            String brandName = args[1];
            String systemPath = "/usr/local/" + brandName;
            String serviceName = brandName;
            
            initLog(systemPath);
            log.info("Starting SequiSoft Updater");
            doUpdate(systemPath, updatePath, brandName, serviceName); 
        }
    }

    
    
    /**
     * Stops and then starts the service. A failed stop is logged and the start is still attempted,
     * so a service that was already stopped still comes up.
     */
    public static void doRestart(String systemPath, String brandName, String serviceName) {
        try {
            log.info("Restarting " + brandName + " Service.");
            PlatformUtils.stopService(systemPath, serviceName);
            log.info(brandName + " Service stopped");
        } catch (Exception e) {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doRestart", e.getMessage(), e);
        }        
        try {
            if (PlatformUtils.isWindows()) {
                // Waits 45 seconds on Windows and 5 seconds elsewhere between stop and start, so
                // the stop can finish before the start is issued.
                Thread.sleep(45 * 1000);
            } else {
                Thread.sleep(5 * 1000);
            }
            PlatformUtils.startService(systemPath, serviceName);
            log.info(brandName + " Service restarted");
        } catch (Exception e) {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doRestart", e.getMessage(), e);
        }
    }    
    
    
    
    
    
    /**
     * Maps the installed build number to update actions. The branches test ascending upper bounds,
     * so the first one that matches wins. For example, build 1073 on an agent gives createBackup
     * true and updateServiceScripts false, because the value is !isAgent. An empty build,
     * including one left empty after getVersion failed, is handled like the oldest builds.
     */
    public static void setUpdateFlags(String systemPath) {
        try { 
            if (StringUtils.isNullOrEmpty(build)) {      
                installWatchdog = true;
                updateWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = true;
                installlibnsswinbind = true;
                deleteMailLogs=true;
                deleteInterfaceLogs=true;      
            } else if (Integer.parseInt(build) <= 1070) {
                installWatchdog = true;
                updateWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = true;
                installlibnsswinbind = true;
                deleteMailLogs=true;
                deleteInterfaceLogs=true;   
            } else if (Integer.parseInt(build) <= 1071) {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = true;
                updateWatchdog = true;
                installlibnsswinbind = true;
                deleteMailLogs=true;
                deleteInterfaceLogs=true;
            } else if (Integer.parseInt(build) <= 1072) {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = false;
                updateWatchdog = true;
                installlibnsswinbind = true;
                deleteMailLogs=true;
                deleteInterfaceLogs=true;
            } else if (Integer.parseInt(build) <= 1073) {
                installWatchdog = false;
                createBackup = true;
                // The service scripts are updated here only for non-agent installs, so getVersion
                // must already have set isAgent.
                updateServiceScripts = !isAgent;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs=true;
                deleteInterfaceLogs=true;
            } else if (Integer.parseInt(build) <= 1074) {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = !isAgent;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs=false;
                deleteInterfaceLogs=false;                
            } else if (Integer.parseInt(build) <= 1075) {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs=false;
                deleteInterfaceLogs=false;  
            } else if (Integer.parseInt(build) <= 1076) {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs=false;
                deleteInterfaceLogs=false;                    
            } else if (Integer.parseInt(build) <= 1077) {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts=false;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs=false;
                deleteInterfaceLogs=false;  
                
            } else if (Integer.parseInt(build) <= 1078) {
                installWatchdog = false;
                createBackup = true;
                updateServiceScripts = true;
                updateAgentMemSize = false;
                updateWatchdog = false;
                installlibnsswinbind = false;
                deleteMailLogs=false;
                deleteInterfaceLogs=false;                    
                
            } else if (Integer.parseInt(build) <= 1090) {
                installWatchdog = false;
                createBackup = false;
                updateServiceScripts=false;
                updateAgentMemSize = false;
                updateWatchdog = true;
                installlibnsswinbind = false;
                deleteMailLogs=false;
                deleteInterfaceLogs=false;  
                
            } else if (Integer.parseInt(build) <= 1215) {    
                installWatchdog = false;
                createBackup = false;
                updateServiceScripts=false;
                updateAgentMemSize = false;
                updateWatchdog = true;
                installlibnsswinbind = false;
                deleteMailLogs=false;
                deleteInterfaceLogs=false;                 
            }
            
            // install watchdog if Watchdog Jar does not exist
            if (!FileUtils.exists(systemPath + "/watchdog.jar")) {
                // A missing installed watchdog.jar overrides every branch above and asks for a
                // fresh install instead of an update.
                installWatchdog = true;
                updateWatchdog = false;
            }            
        } catch (Exception e) {
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "setUpdateFlags", e.getMessage(), e);
        }
    }
    
    
    
    
    /**
     * Runs the whole update. The main service is stopped before any files change. Most steps have
     * their own try so that one failure is logged and the next step still runs. A failure in the
     * version check's main-service stop, the backup, the file copy or the deletion of the update
     * folder jumps to the outer catch and skips every later step. Whatever happens, the finally
     * block restarts the watchdog if this run stopped it, and always tries to start the main
     * service.
     */
    public static void doUpdate(String systemPath, String updatePath, String brandName, String serviceName) {
        // Set only after this run has actually stopped the watchdog, so the finally block never
        // starts a watchdog it did not stop.
        boolean watchdogStopped = false;
        
        try {
            log.info("Running SequiSoft Update: " + brandName
                    + " Systempath: " + systemPath
                    + " Updatepath: " + updatePath 
                    + " Servicename: " + serviceName);
            
            try {
                // The 5 second pause and the version read share a try. If the thread is
                // interrupted, getVersion is skipped and build stays empty, so setUpdateFlags
                // handles it as the oldest case.
                Thread.sleep(5 * 1000);
                getVersion(systemPath);
            }catch (InterruptedException ie) {}
            // stop main service
            PlatformUtils.stopService(systemPath, serviceName);

            // delete default alert set
            if (FileUtils.exists(systemPath + "/alertsets/000_" + brandName + "_default.xml")) {
                FileUtils.delete(systemPath + "/alertsets/000_" + brandName + "_default.xml");
            }
            // First sets the built-in watchdog name for the brand, then lets the installed
            // brand.nfo override it. The file is read before the copy, so it belongs to the
            // currently installed version.
            getWatchdogService(brandName);            
            String watchdogName = getWatchdogName(systemPath);
            if(!StringUtils.isNullOrEmpty(watchdogName)) wServiceName = watchdogName;
 
            // This must come after getVersion and before any flag is used below.
            setUpdateFlags(systemPath);
            
            // if Watchdog File does not exist in Update folder -> skip update
            if(!FileUtils.exists(updatePath + "/watchdog.jar")){
                // Clearing both flags also stops the script step and the install step from acting
                // on the watchdog.
                installWatchdog = false;
                updateWatchdog = false;
            }
            
            // make Backup
            if (createBackup) {
                // A backup exception goes to the outer catch and cancels the copy, so files are
                // never replaced without the requested backup.
                runBackup(systemPath);
            }
 
            // update or install init.d scripts
            try {
                if (FileUtils.exists(updatePath + "/initd")) {
                    if(updateServiceScripts){
                        // When the main service scripts are updated, the same script source is
                        // also applied under the watchdog service name, and also whenever the
                        // watchdog is being freshly installed.
                        PlatformUtils.updateScripts(updatePath + "/initd/" + brandName, serviceName);
                    }
                    if(updateServiceScripts || installWatchdog){                      
                        PlatformUtils.updateScripts(updatePath + "/initd/" + brandName, wServiceName);
                    }
                    // The initd folder is removed from the update, so the copy below does not
                    // place it in the system path.
                    PathUtils.delete(updatePath + "/initd", true);
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "updateScripts", e.getMessage(), e);
            }
            
            // update watchdog only with delivery or not installed
            try { 
                if (!updateWatchdog && FileUtils.exists(systemPath + "/watchdog.jar") && FileUtils.exists(updatePath + "/watchdog.jar")) {
                    // Removing the new watchdog.jar from the update folder keeps the installed one
                    // when the files are copied.
                    FileUtils.delete(updatePath + "/watchdog.jar");
                }            
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "updateWatchdogService", e.getMessage(), e);
            }
            
            // stop Watchdog service 
            try {
                // Only agent installs stop the watchdog. Server and thin agent installs leave it
                // running during the update.
                if(isAgent) {
                    if (updateWatchdog) {
                        log.info("Stopping Watchdog Service for Update");
                    } else {
                        log.info("Stopping Watchdog Service");
                    }

                    // stop Watchdog
                    PlatformUtils.stopService(systemPath, wServiceName);
                    watchdogStopped = true;
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "stopWatchdogService", e.getMessage(), e);
            }     
            
            // Update/Install libnss-winbind on Raspi!
            try {
                if (PlatformUtils.isRaspberry() && installlibnsswinbind) {
                    log.info("Installing/Updating apt package: libnss-winbind");
                    // The nsswitch.conf file is applied from the update's etc folder, and that
                    // folder is then deleted so the copy does not carry it into the system path.
                    PlatformUtils.updateEtcFile(updatePath + "/etc", "nsswitch.conf");
                    PlatformUtils.installAptPackage("libnss-winbind");
                    PathUtils.delete(updatePath + "/etc", true);
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "installlibnsswinbind", e.getMessage(), e);
            } 
            
            // Cleanup procrun exe files from update folder unless procrun is updated on Windows
            try {
                // On Windows, with updateProcrun true, the exe files stay in the update folder and
                // are copied over. On other platforms they are always dropped.
                if (!PlatformUtils.isWindows() || !updateProcrun) {
                    log.info("Cleaning ProcRun Files");
                    FileUtils.deletWildcard(updatePath + "/", ".*\\.exe");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "cleanProcrunFiles", e.getMessage(), e);
            }            
            
            // delete HSQLDB libs from lib folder
            try {
                if(deleteHSQLLibs){
                    FileUtils.deletWildcard(systemPath + "/lib/", "hsqldb.*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteHSQLLibs", e.getMessage(), e);
            } 

            // delete jetty libs from lib folder
            try {
                if(deleteJettyLibs){
                    FileUtils.deletWildcard(systemPath + "/lib/", "jetty-.*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJettyLibs", e.getMessage(), e);
            }  
            
            // delete JavaX libs from lib folder
            try {
                if(deleteJavaxLibs){
                    FileUtils.deletWildcard(systemPath + "/lib/", "javax.mail.*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJavaxLibs", e.getMessage(), e);
            } 

            // delete old Jackson libs from lib folder
            try {
                if(deleteJacksonLibs){
                    FileUtils.deletWildcard(systemPath + "/lib/", "jackson-.*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteJacksonLibs", e.getMessage(), e);
            }

            // delete old AMQP client lib
            try {
                if(deleteAMQPLibs){
                    FileUtils.deletWildcard(systemPath + "/lib/", "amqp-client-.*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteAmqLibs", e.getMessage(), e);
            } 
            
            // cleanup .jar files in /lib
            try {
                if(cleanLibsDir){
                    // With cleanLibsDir true, every jar in lib is deleted, so after the copy lib
                    // holds only the jars shipped in the update folder.
                    FileUtils.deletWildcard(systemPath + "/lib/", ".*\\.jar");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "cleanLibsDir", e.getMessage(), e);
            }            
            
            
            // copy new files
            FileUtils.copy(updatePath, systemPath, true);
            
            // install Watchdog Service if not present
            try {
                // The install runs after the copy, so the watchdog jar and the brand.nfo file it
                // reads are the new ones.
                if(installWatchdog ) installWatchdogService(systemPath, brandName, serviceName);
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "installWatchdogService", e.getMessage(), e);
            }
            
            // update default memory 1024
            try {
                if (updateAgentMemSize && isAgent) {
                    // Agents get a minimum heap of 1024 and thin agents 512. When the product type
                    // is known, getVersion makes these two flags mutually exclusive.
                    PlatformUtils.updateMinServiceHeap(systemPath, serviceName, "1024");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "updateMinServiceHeap", e.getMessage(), e);
            }     
                
            // update default memory 512 - Thin Agent
            try {
                if (updateAgentMemSize && isThinAgent) {
                    PlatformUtils.updateMinServiceHeap(systemPath, serviceName, "512");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "updateMinServiceHeap", e.getMessage(), e);
            }            
            
            
            // delete mail-log files
            try {
                if(deleteMailLogs) {
                    FileUtils.deletWildcard(systemPath + "/log/", "mail*.*");
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteMailLogs", e.getMessage(), e);
            }                 

            // delete interface-log files
            try {
                // Interface logs are deleted only on server installs.
                if(deleteInterfaceLogs && isServer) {
                    FileUtils.deletWildcard(systemPath + "/log/", "interface*.*");                
                }
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "deleteInterfaceLogs", e.getMessage(), e);
            } 
            
            // delete update files
            PathUtils.delete(updatePath, true);

            log.info(brandName + " Update integrated");
            // Flushes the disk before the finally block starts the services again.
            PlatformUtils.flushDisk();
            
        } catch (Exception e) {   
            log.logp(Level.SEVERE, e.getClass().getSimpleName(), "doUpdate", e.getMessage(), e);
        } finally {
            try {

                if (watchdogStopped) {
                    // The watchdog is started before the main service, and each start is tried on
                    // its own, so a failed watchdog start does not stop the main service from
                    // starting.
                    PlatformUtils.startService(systemPath, wServiceName);
                    log.info(brandName + " Watchdog restarted");
                }
            } catch (Exception e) {
                    log.logp(Level.SEVERE, e.getClass().getSimpleName(), "Watchdog Start", e.getMessage(), e);
            }

            try {
                PlatformUtils.startService(systemPath, serviceName);
                log.info(brandName + " Service restarted");
            } catch (Exception e) {
                log.logp(Level.SEVERE, e.getClass().getSimpleName(), "Service Start", e.getMessage(), e);
            }
        }         
    }
    

    
    /**
     * Sets wServiceName and brand from the lowercase brand argument. The match is case sensitive,
     * so any key that is not listed, including one in mixed case, gets the default pair.
     */
    private static void getWatchdogService(String brandName){
        switch(brandName){
            case "simpleclicks":
                wServiceName = "scWatchdog";
                brand = "SimpleClicks";
                break;
            case "fleetdrive":
                wServiceName = "fdWatchdog";
                brand = "FleetDrive";
                break;
            case "sequicount":
                wServiceName = "scWatchdog";
                brand = "SequiCount";
                break;
            case "iq4docsfleet":
                wServiceName = "iq4dWatchdog";
                brand = "IQ4docsFleet";
                break;
            default:
                wServiceName = "scWatchdog";
                brand = "SimpleClicks";
                break;  
        }
    }    

    /**
     * Returns the agent.watchdogname property from lib/brand.nfo. It returns null when the key is
     * absent and an empty string when the file cannot be read, and callers override the name only
     * when the result is non-empty.
     */
    public static String getWatchdogName(String systemPath){
        Properties properties = new Properties();

        try (FileInputStream f = new FileInputStream(systemPath + "/lib/brand.nfo")) {
            properties.load(f);

            return properties.getProperty("agent.watchdogname");
        } catch (Exception ex) {
            return "";
        }
    }        
    
    /**
     * Resolves the watchdog name again, because the file copy may have brought a new brand.nfo. On
     * Windows it clones the main service's procrun executables under the watchdog name when they
     * are missing, then registers the watchdog service and starts it. Exceptions propagate to the
     * caller's try.
     */
    private static void installWatchdogService(String systemPath, String brandName, String serviceName)throws Exception{
        log.info("Installing Watchdog Service"); 

        getWatchdogService(brandName);
        String watchdogName = getWatchdogName(systemPath);
        if(!StringUtils.isNullOrEmpty(watchdogName)) wServiceName = watchdogName;
        
        if (PlatformUtils.isWindows()) {
            // procrun
            if (!FileUtils.exists(systemPath + "/" + wServiceName + ".exe")) {
                FileUtils.copy(systemPath + "/" + serviceName + ".exe", systemPath + "/" + wServiceName + ".exe", true);
            }
            if (!FileUtils.exists(systemPath + "/" + wServiceName + "32.exe")) {
                FileUtils.copy(systemPath + "/" + serviceName + "32.exe", systemPath + "/" + wServiceName + "32.exe", true);
            }
            if (!FileUtils.exists(systemPath + "/" + wServiceName + "64.exe")) {
                FileUtils.copy(systemPath + "/" + serviceName + "64.exe", systemPath + "/" + wServiceName + "64.exe", true);
            }
        }  
        // The display name and description are built from brand, which getWatchdogService has just
        // set.
        PlatformUtils.installService(systemPath, brand + " Watchdog", brand + " Watchdog Service",
                "agent.watchdog.Main", wServiceName, "watchdog.jar", "50");

        PlatformUtils.startService(systemPath, wServiceName);
    }        
    
    
    /**
     * Copies config, db and, when it exists, agents into sibling folders named with a
     * yyyyMMdd_HHmmss suffix. Each folder formats a new Date, so if the copy runs across a second
     * boundary the suffixes can differ. Any exception propagates to the caller.
     */
    public static void runBackup(String systemPath) throws Exception {
        DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        
        // config backup - to /config_<timestamp>
        log.info("Creating config backup");
        // Seconds-level timestamps keep earlier backups, as long as two runs do not start in the
        // same second.
        String path = systemPath + "/config_" + format.format(new Date());  
        PathUtils.createDirectory(path);
        FileUtils.copy(systemPath + "/config", path, true);
        
        // db files backup
        log.info("Creating db backup");
        path = systemPath + "/db_" + format.format(new Date());
        PathUtils.createDirectory(path);
        FileUtils.copy(systemPath + "/db", path, true);  
        
        // agents folder backup
        if (new File(systemPath + "/agents").exists()) {
            log.info("Creating agents backup");
            path = systemPath + "/agents_" + format.format(new Date());
            PathUtils.createDirectory(path);
            FileUtils.copy(systemPath + "/agents", path, true);     
        }        
    }


    public static void initLog(String systemPath) {
        // The format must be set before the SimpleFormatter is constructed. It prints the
        // timestamp with milliseconds, the level, the logger name, the message and any throwable.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL [%4$s][%3$s] - %5$s %6$s%n");
        log = Logger.getLogger("updater");

        try {
            // The log file is appended to, with a single file capped at 2097152 bytes. If it
            // cannot be opened the error is ignored, and messages go only to the logger's parent
            // handlers.
            logHandler = new FileHandler(systemPath + "/log/sequisoft.updater", 2097152, 1, true);
            logHandler.setFormatter(new SimpleFormatter());
            log.addHandler(logHandler);
        } catch (IOException | SecurityException e) {
        }
    }
    
    /**
     * Fills version, build and the product flags from lib/version.nfo. Agent keys are tried first,
     * and an empty agent version falls back to the server keys and clears isAgent. Any read error
     * is ignored and the fields keep their earlier values.
     */
    public static void getVersion(String systemPath) {
        Properties properties = new Properties();

        try (FileInputStream f = new FileInputStream(systemPath + "/lib/version.nfo")) {
            properties.load(f);
            version = properties.getProperty("version.agent");
            build   = properties.getProperty("version.agentbuildno");
            
            producttype   = properties.getProperty("version.product");
            
            if (StringUtils.isNullOrEmpty(version)) {
                version = properties.getProperty("version.server");
                build = properties.getProperty("version.serverbuildno");
                isAgent = false;
            }
            // A known product type takes priority over the agent or server guess and sets exactly
            // one of the three flags. An unknown value leaves them unchanged.
            if(!StringUtils.isNullOrEmpty(producttype)){
                switch(producttype){
                    case "agent":
                        isAgent = true;
                        isThinAgent = false;
                        isServer = false;
                        break;
                    case "thinagent":
                        isAgent = false;
                        isThinAgent = true;
                        isServer = false;
                        break;
                    case "server":
                        isAgent = false;
                        isThinAgent = false;
                        isServer = true;
                        break;                        
                }
            }
        } catch (Exception ex) {

        }
    }    
}
