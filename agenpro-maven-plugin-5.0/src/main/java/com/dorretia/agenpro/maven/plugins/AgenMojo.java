/*
 * Maven goal that, in the process-sources phase, turns MIB modules into generated code for SNMP
 * agents. execute resolves the configured MIB file sets to files and splits the optional combined
 * license string, then hands everything to run. run sends log4j output into the Maven log and
 * loads a user configuration. It validates license data held there, loads the project file, and
 * then either compiles the given MIB files or opens an existing MIB repository. It copies every
 * selected module's objects into one MIBRepository and runs each generation job over it. The
 * static config object is shared state that run fills and that checkLicense writes license values
 * into, together with the static license fields.
 */
package com.dorretia.agenpro.maven.plugins;

import com.taldatec.agenpro.AgenProConfig;
import com.taldatec.agenpro.Generator;
import com.taldatec.agenpro.Job;
import com.taldatec.common.velocity.Log4JProxy;
import com.taldatec.mib.MIBAgentCaps;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.ObjectID;
import com.taldatec.repository.DefaultRepositoryManager;
import com.taldatec.util.UserConfigFile;
import com.taldatec.util.license.Validate;
import com.snmp4j.smi.CompilationMonitor;
import com.snmp4j.smi.CompilationResult;
import com.snmp4j.smi.SmiCompiler;
import com.snmp4j.smi.util.MemRepositoryDriver;
import com.snmp4j.smibridge.SmiManagerBridge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.maven.model.FileSet;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.plexus.util.FileUtils;

/**
 * Goal which generates code from MIB modules with AgenPro.
 *
 */
@Mojo(
  name = "agenpro",
  defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class AgenMojo extends AbstractMojo {

  /**
   * Compared against the leading bytes of decrypted license data in checkLicense: the first byte
   * must equal LIC_PRODUCT or LIC_SUITE, and the second is checked against LIC_VERSION.
   */
  private static final byte LIC_PRODUCT = 1;
  private static final byte LIC_SUITE = 80;
  private static final byte LIC_VERSION = 4;
  private static final byte LIC_RELEASE = 2;
  private static final byte LIC_PATCHLEVEL = 1;

  /**
   * Static state shared by every run: checkLicense sets the expiration (null when the license
   * carries no date) and licenseMode, and config is the user configuration that run reads and
   * writes.
   */
  private static GregorianCalendar licenseExpiration = null;
  private static UserConfigFile config = new UserConfigFile(true);
  private static byte licenseMode = 0;

  /**
   * Set by checkLicense from the first decrypted license byte; licenseText starts with a default
   * label.
   */
  private byte licenseType;
  private String licenseText = "AgenPro ";

  /**
   * io outputBase directory
   */
  @Parameter(defaultValue = "${basedir}/src/generated/java", required = true)
  private String ioBaseDirectory;

  /**
   * The AgenPro project file to use for code and resources generation.
   */
  @Parameter(defaultValue = "${basedir}/src/main/agenpro/agent.prj", required = true)
  private File agentProjectFile;

  /**
   * Read-only project base directory; toFileList resolves each FileSet directory relative to it.
   */
  @Parameter(defaultValue = "${basedir}", required = true, readonly = true)
  private File baseDir;

  /**
   * The MIB file sets of the project to generate code from.
   */
  @Parameter(required = true)
  private List<FileSet> mibFileSets;

  /**
   * The MIB repository path. It is only used if no MIB files are given.
   */
  @Parameter
  private File repositoryPath;

  /**
   * The AgenPro license key. Must consist of license data and the license key
   * delimited by '/'.
   */
  @Parameter
  private String licenseKey;

  /**
   * The configuration file to persist the configuration in.
   */
  @Parameter
  private File configPath;

  /**
   * A list of modules to exclude from processing. If empty (default), no modules
   * are excluded.
   */
  @Parameter
  private List excludedModules;

  /**
   * If this parameter is specified, then only the given modules will be
   * considered. Specifying a module name here that will be excluded, too,
   * will have no effect.
   */
  @Parameter
  private List includedModules;

  /**
   * The base java package to be used for generated code.
   */
  @Parameter
  private String packageName;

  /**
   * The path prefix to the value defined templates path.
   */
  @Parameter(defaultValue = "${basedir}/src/main/agenpro/templates/", required = true)
  private String templatesRootPath;

  /**
   * The order of steps matters: logging is redirected first, the configuration is read before
   * license values are looked up, and the project is loaded into config before Job.getJobs reads
   * jobs from it. Compile errors, repository I/O errors and generation errors raise
   * MojoExecutionException, while a missing or rejected license ends the JVM through System.exit.
   */
  private void run(File project, String lic, String licKey, String rootDir, File configPath, File[] mibPaths,
                   String repositoryPath, List excludedModules, List includedModules, String packageName,
                   String templatesRootPath, String ioBaseDir) throws MojoExecutionException {
    final Log log = super.getLog();
    // Resetting log4j and installing a MojoAppender routes every log4j event, including those from
    // the logger given to Log4JProxy, into the Maven log.
    Log4JProxy.logger = Logger.getLogger("Velocity");
    log.info("AgenPro 4.2.1 - Code Generator for SNMP.");
    log.info("Copyright (C) 2002-2018, Example Author. All rights reserved.");
    BasicConfigurator.resetConfiguration();
    BasicConfigurator.configure(new MojoAppender());

    // An explicit configPath names the config file; otherwise a default config name is used.
    if (configPath != null) {
      config.setConfigFile(configPath.getPath());
    } else {
      config.setConfigName("AgenPro4.cf");
    }

    // Read user configuration
    boolean configOK = config.read(true);
    // When the current config cannot be read, the older config name is tried, and a successful
    // read is written back under the current name so that later runs find it directly. A failed
    // read only logs a warning and the run goes on.
    if (!configOK) {
      // try older versions...
      config.setConfigName("AgenPro3.cf");
      configOK = config.read(true);
      if (configOK) {
        config.setConfigName("AgenPro4.cf");
        config.write();
      }
    }
    if (configOK) {
      log.info("Loaded config from " + config.getConfigFile());
    } else {
      log.warn("Failed to load config from " + config.getConfigFile());
    }

    // License values from plugin parameters override those stored in config; the key is only
    // stored when a license is given as well.
    if (lic != null) {
      config.put("agenpro.License", lic);
      if (licKey != null) {
        config.put("agenpro.LicenseKey", licKey);
      }
    }

    // The license is kept in config as a hex string and decoded to bytes, while the key is taken
    // as the raw bytes of its string. With no license, the process waits and exits with status 1
    // instead of throwing.
    byte[] license = Validate.fromHexString(config.get("agenpro.License", null));
    byte[] licenseKey = config.get("agenpro.LicenseKey", "").getBytes();
    if ((license == null) || (licenseKey == null)) {
      log.error("No license");
      try {
        Thread.sleep(5000);
      } catch (Exception ex) {
      }
      System.exit(1);
    }
    int licVersion = 0, majorVersion = 0;
    Byte upgradeMode = null;
    // checkLicense returns the signed version byte of an accepted license, or 0. A negative result
    // leads to a second check of the values under the LicenseUpgrade keys, which must carry the
    // same mode as the first license, and majorVersion keeps the absolute first result. If that
    // second check gives 0 or less, the first result is restored. Example with LIC_VERSION 4: the
    // first result is -4, so majorVersion is 4; the upgrade check returns 3, and because 4 - 1 ==
    // 3 the loop breaks with licVersion 3.
    while ((licVersion = checkLicense(license, licenseKey, upgradeMode)) <= 0) {
      if (licVersion < 0) {
        upgradeMode = new Byte(licenseMode);
        byte[] upgradeLicense = Validate.fromHexString(config.get("agenpro.LicenseUpgrade", null));
        byte[] upgradeLicenseKey = config.get("agenpro.LicenseKeyUpgrade", "").getBytes();
        majorVersion = Math.abs(licVersion);
        // check if upgrade license would work
        int savedLicVersion = licVersion;
        licVersion = checkLicense(upgradeLicense, upgradeLicenseKey, upgradeMode);
        if (licVersion <= 0) {
          licVersion = savedLicVersion;
        }
      }
      // A result of 0 exits with status 1. A negative result is accepted with its absolute value.
      // A positive upgrade result that is not majorVersion - 1 reaches the mismatch message below
      // and exits.
      if ((majorVersion == 0) || ((majorVersion - 1) == licVersion) || (licVersion <= 0)) {
        if (licVersion == 0) {
          log.error("The current license information is invalid for version " + 4 + " of AgenPro.");
          try {
            Thread.sleep(3000);
          } catch (Exception ex) {
          }
          System.exit(1);
          continue;
        }
        if (licVersion < 0) {
          upgradeMode = new Byte(licenseMode);
          licVersion = Math.abs(licVersion);
        }
        break;
      }
      log.error("License not matching major version of plugin.");
      try {
        Thread.sleep(3000);
      } catch (Exception ex) {
      }
      System.exit(1);
    }

    // The project file is loaded into the shared config, from which templates, modules and jobs
    // are read later.
    AgenProConfig.fixIOTemplates(config);
    AgenProConfig.resetProject(config);
    AgenProConfig.loadProject(config, project.getPath(), null, true);
    List mibFiles = null;
    // Explicit MIB paths take precedence, and directories are expanded to their whole subtree.
    // When execute passes an empty array, mibFiles stays null and the repository path is used
    // instead.
    if ((mibPaths != null) && (mibPaths.length > 0)) {
      log.info("Collecting files from MIB paths '" + Arrays.asList(mibPaths) + "'");
      mibFiles = getFiles(mibPaths);
    }

    if (mibFiles == null) {
      log.info("Using all modules from MIB repository '" + repositoryPath + "'");
    } else {
      log.info("Compiling MIB files: " + mibFiles);
    }
    // read the MIB files
    MIBRepository rep = new MIBRepository();
    try {
      DefaultRepositoryManager repMan = new DefaultRepositoryManager();
      List<String> mibs;
      if (mibFiles == null) {
        // Repository mode: the module list is either every module in the repository or the
        // configured list, depending on a boolean config entry. The included and excluded module
        // lists are not applied in this branch.
        if (repositoryPath == null) {
          throw new RuntimeException("At least MIB files or MIB repository path have to be configured to run the " +
              "AgenPro plugin");
        }
        repMan.open(new File(repositoryPath));
        if (config.getBoolean("agenpro.UseRepositoryModules", false)) {
          mibs = Arrays.asList(repMan.getModuleNames());
        } else {
          mibs = config.getArray("agenpro.Modules");
        }
      } else {
        // Compile mode: files are compiled with standard strictness into an in-memory repository
        // driver, always overwriting, and then loaded. The monitor only logs each stage and
        // returns true every time.
        SmiCompiler.Strictness strictness = SmiCompiler.Strictness.standard;
        MemRepositoryDriver memrep = new MemRepositoryDriver();
        SmiManagerBridge compiler = new SmiManagerBridge(repMan, rep, memrep);
        compiler.setRepositoryDriver(memrep);
        CompilationMonitor monitor = new CompilationMonitor() {
          public boolean loadingProgress(String string, int c, int max) {
            log.info("Loading " + string + " " + c + "/" + max);
            return true;
          }

          public boolean sortingProgress(String string, int c, int max) {
            log.info("Sorting " + string + " " + c + "/" + max);
            return true;
          }

          public boolean compilationProgress(String string, int c, int max) {
            log.info("Compiling " + string + " " + c + "/" + max);
            return true;
          }
        };
        List<CompilationResult> results =
            compiler.compile((File[]) mibFiles.toArray(new File[mibFiles.size()]), monitor,
                SmiCompiler.TargetMode.storeIntoRepositoryAndLoad, SmiCompiler.OverwriteMode.overwriteAlways, strictness);
        // An error in any compilation result logs the compiler log text and stops before
        // generation.
        boolean errors = false;
        if (results != null && results.size() > 0) {
          errors = CompilationResult.hasErrors(results);
          if (errors) {
            log.error(com.taldatec.commons.mib.editor.SmiEditorPanel.getCompilerLogText(results));
          }
        }
        if (errors) {
          throw new MojoExecutionException("SMI parse error(s) detected, aborting code generation");
        }
        // Module names come from the in-memory repository. Exclusions are removed first; then, if
        // includedModules is non-empty, only names in it are kept, so a name in both lists is
        // dropped.
        mibs = new ArrayList<String>(Arrays.asList(memrep.listModuleNames()));
        if (excludedModules != null) {
          mibs.removeAll(excludedModules);
        }
        if ((includedModules != null) && (includedModules.size() > 0)) {
          Iterator<String> it = mibs.iterator();
          while (it.hasNext()) {
            String m = it.next();
            if (!includedModules.contains(m)) {
              it.remove();
            }
          }
        }
      }
      // Both the own and the imported objects of each module go into the single MIBRepository that
      // every job reads, and an IOException aborts the build.
      for (Iterator moduleIterator = mibs.iterator(); moduleIterator.hasNext(); ) {
        String moduleName = moduleIterator.next().toString();
        try {
          MIBObject[] objs = repMan.getObjects(moduleName);
          MIBObject[] imp = repMan.getImportedObjects(moduleName);
          for (int i = 0; i < objs.length; i++) {
            rep.addObject(objs[i]);
          }
          for (int i = 0; i < imp.length; i++) {
            rep.addObject(imp[i]);
          }
          log.debug("Loaded module successfully: " + moduleName);
        } catch (IOException ex) {
          log.error("Error while accessing MIB repository: " + ex.getMessage());
          throw new MojoExecutionException("Error while accessing MIB repository: " + ex.getMessage());
        }
      }

      // The package override edits two parallel config arrays, where the key at an index pairs
      // with the value at the same index.
      Vector jobs = Job.getJobs(config, templatesRootPath, ioBaseDir);
      // override package name?
      if (packageName != null) {
        Vector keys = config.getArray("agenpro.property.key.");
        Vector values = config.getArray("agenpro.property.value.");
        // Trailing values that have no key are dropped so that indices line up; then the "package"
        // value is replaced, or a new pair is appended. Example: keys [a, package] and values [x,
        // y, z] trim to [x, y], then y becomes packageName.
        while ((values.size() > keys.size()) && (values.size() > 0)) {
          values.remove(values.size() - 1);
        }
        int packageIndex = keys.indexOf("package");
        if (packageIndex >= 0) {
          values.set(packageIndex, packageName);
        } else {
          keys.add("package");
          values.add(packageName);
        }
        config.putArray("agenpro.property.key.", keys);
        config.putArray("agenpro.property.value.", values);
        log.info("Using package name '" + packageName + "'");
      }
      // For each job, the object at the configured agent capabilities OID is passed only if it is
      // a MIBAgentCaps, otherwise null. Error counts are summed. An exception counts as one error
      // and skips the remaining jobs, and any total above 0 fails the build.
      int totalErrors = 0;
      for (int i = 0; i < jobs.size(); i++) {
        try {
          log.info("Running job #" + (i + 1));
          MIBObject o = rep.getObject(new ObjectID(config.get("agenpro.AgentCapabilities", "")));
          MIBAgentCaps caps = null;
          if (o instanceof MIBAgentCaps) {
            caps = (MIBAgentCaps) o;
          }
          Job job = (Job) jobs.get(i);
          Generator g = new Generator(i, rep, repMan, config, mibs, job, null, caps);
          g.run();
          totalErrors += g.getLastNumErrors();
        } catch (Exception ex) {
          log.error("I/O error while running generation job #" + (i + 1) + ": " + ex.getMessage());
          totalErrors++;
          break;
        }
      }
      log.info("Finished all jobs with " + totalErrors + " error(s), AgenPro terminated.");
      if (totalErrors > 0) {
        throw new MojoExecutionException("Code generation failed with " + totalErrors + " error(s)");
      }
    } catch (IOException ioe) {
      log.error("Could not open MIB repository: " + ioe.getMessage());
      throw new MojoExecutionException("Could not open MIB repository: " + ioe.getMessage());
    }
  }

  /**
   * Directories contribute every file that getSubtree returns, and any other entry is added as
   * given, without checking that it exists.
   */
  private static List getFiles(File[] paths) {
    List files = new ArrayList(paths.length + 1);
    for (int i = 0; i < paths.length; i++) {
      File f = paths[i];
      if (f.isDirectory()) {
        files.addAll(com.taldatec.util.FileUtilities.getSubtree(f));
      } else {
        files.add(f);
      }
    }
    return files;
  }

  /**
   * Creates the output directory if it is missing, splits the license string, and collects all
   * file sets into a HashSet so that a file matched by several sets is compiled only once; the
   * file order is not kept.
   */
  public void execute() throws MojoExecutionException {
    File ioBaseDirFile = new File(ioBaseDirectory);
    if ((ioBaseDirFile != null) && (!ioBaseDirFile.exists())) {
      ioBaseDirFile.mkdirs();
    }
    String lic = null;
    String licKey = null;
    if (licenseKey != null) {
      String[] parts = getLicenseParts(licenseKey);
      lic = parts[0];
      licKey = parts[1];
    }
    Set mibFiles = new HashSet();
    for (int i = 0; (mibFileSets != null) && (i < mibFileSets.size()); i++) {
      FileSet fs = mibFileSets.get(i);
      try {
        mibFiles.addAll(toFileList(baseDir, fs));
      } catch (IOException ioe) {
        getLog().error("IO exception while determining file set: " + fs, ioe);
        throw new MojoExecutionException("IO exception while determining file set: " + fs, ioe);
      }
    }
    // A null repositoryPath is passed as a null string, which run treats as "not configured".
    run(agentProjectFile, lic, licKey, ioBaseDirFile != null ? ioBaseDirFile.getPath() : null, configPath,
       (File[]) mibFiles.toArray(new File[mibFiles.size()]), repositoryPath != null ? repositoryPath.getPath() : null,
            excludedModules, includedModules, packageName, templatesRootPath, ioBaseDirectory);
  }

  /**
   * Builds comma-separated pattern strings for FileUtils.getFiles. An empty include list becomes
   * "**", so the whole directory under baseDir is matched, minus any excludes.
   */
  public List<File> toFileList(File baseDir, FileSet fileSet) throws IOException {
    File directory = new File(baseDir, fileSet.getDirectory());
    String includes = toFileString(fileSet.getIncludes());
    if (includes.trim().length() == 0) {
      includes = "**";
    }
    String excludes = toFileString(fileSet.getExcludes());
    List<File> files = FileUtils.getFiles(directory, includes, excludes);
    getLog().info("Scanned directory '" + directory + "' for matching files, result is " + files);
    return files;
  }

  /**
   * Joins patterns with ", "; an empty list yields "", which toFileList then handles.
   */
  private static String toFileString(List<String> strings) {
    StringBuilder sb = new StringBuilder();
    for (String string : strings) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(string);
    }
    return sb.toString();
  }

  /**
   * Splits on '/'. Anything other than exactly two tokens yields two empty strings, which run then
   * stores as license values. Example: "AB12/k9" gives ["AB12", "k9"], while "a/b/c" gives ["",
   * ""].
   */
  private String[] getLicenseParts(String licString) {
    StringTokenizer st = new StringTokenizer(licString, "/");
    String[] lic = { "", "" };
    if (st.countTokens() == 2) {
      lic[0] = st.nextToken().trim();
      lic[1] = st.nextToken().trim();
    }
    return lic;
  }

  /**
   * Decrypts with the key and needs at least 7 bytes with a known first byte. With no mode, the
   * absolute version byte must be at least LIC_VERSION; with a mode, it plus 1 must equal
   * LIC_VERSION, so 3 when LIC_VERSION is 4. Bytes 4 to 6 give a year offset, month and day, and
   * all zeros means no expiry. On success the license is stored under the main or upgrade config
   * keys, and the signed version byte is returned; otherwise 0.
   */
  private int checkLicense(byte[] license, byte[] licenseKey, Byte mode) {
    byte[] lic = Validate.decrypt(license, new String(licenseKey).toCharArray());
    if ((lic != null) && (lic.length >= 7) && ((lic[0] == LIC_PRODUCT) || (lic[0] == LIC_SUITE)) && ((Math.abs(lic[1]) >= LIC_VERSION) || (mode != null)) && ((Math.abs(lic[1]) + 1 == LIC_VERSION) || (mode == null))) {
      GregorianCalendar licGC = new GregorianCalendar(2000 + lic[4], lic[5] - 1, lic[6]);
      GregorianCalendar now = new GregorianCalendar();
      if (now.getTime().before(new GregorianCalendar(2006, 12, 1).getTime())) {
        return 0;
      }
      GregorianCalendar licGCStart = now;
      // A dated license is rejected once its date lies before the current time.
      if (((lic[4] != 0) || (lic[5] != 0) || (lic[6] != 0)) && ((now.getTime().before(licGCStart.getTime())) || (licGC.getTime().before(now.getTime())))) {
        return 0;
      }
      if ((lic[4] == 0) && (lic[5] == 0) && (lic[6] == 0)) {
        licenseExpiration = null;
      } else {
        licenseExpiration = licGC;
      }
      // licenseMode is updated before the mode comparison, so a license rejected here still
      // changes the mode that run reads for the next check.
      licenseMode = lic[3];
      if ((mode != null) && (licenseMode != mode.byteValue())) {
        return 0;
      }
      licenseType = lic[0];
      if (mode == null) {
        config.put("agenpro.License", Validate.asHexString(license));
        config.put("agenpro.LicenseKey", new String(licenseKey));
      } else {
        config.put("agenpro.LicenseUpgrade", Validate.asHexString(license));
        config.put("agenpro.LicenseKeyUpgrade", new String(licenseKey));
      }
      if (lic[0] == LIC_SUITE) {
        licenseText = (licenseType == LIC_PRODUCT) ? "AgenPro " : "AGENT++ Suite ";
      }
      return (int) lic[1];
    }
    return 0;
  }

  private int checkLicense(byte[] license, byte[] licenseKey) {
    GregorianCalendar now = new GregorianCalendar();
    byte[] lic = Validate.decrypt(license, new String(licenseKey).toCharArray());
    if ((lic != null) && (lic.length >= 7) && ((lic[0] == LIC_PRODUCT) || (lic[0] == LIC_SUITE)) && (lic[1] == LIC_VERSION)) {
      GregorianCalendar licGC = new GregorianCalendar(2000 + lic[4], lic[5] - 1, lic[6]);
      if (((lic[4] != 0) || (lic[5] != 0) || (lic[6] != 0)) && ((licGC.getTime().before(now.getTime())) || (licGC.getTime().before(new GregorianCalendar(2006, 4 - 1, 15).getTime())))) {
        return 0;
      }
      if ((lic[4] == 0) && (lic[5] == 0) && (lic[6] == 0)) {
        licenseExpiration = null;
      } else {
        licenseExpiration = licGC;
      }
      licenseMode = lic[3];
      licenseType = lic[0];
      licenseText = (licenseType == LIC_PRODUCT) ? "AgenPro " : "AGENT++ Suite ";
      config.put("agenpro.License", Validate.asHexString(license));
      config.put("agenpro.LicenseKey", new String(licenseKey));
      return (int) lic[0];
    }
    return 0;
  }

  /**
   * Inner, non-static class, so getLog refers to the enclosing mojo. INFO and WARN events from
   * loggers whose names start with "Velocity" or "Generator" are lowered to debug, and other INFO
   * and WARN events keep their level. ERROR and FATAL events are logged as errors, prefixed with
   * the logger name and followed by any throwable. All other levels go to debug.
   */
  class MojoAppender extends AppenderSkeleton implements Appender {



    protected void append(LoggingEvent loggingEvent) {
      Log log = getLog();
      switch (loggingEvent.getLevel().toInt()) {
        case Priority.INFO_INT:
        case Priority.WARN_INT:
          if (loggingEvent.getLoggerName().startsWith("Velocity") ||
              loggingEvent.getLoggerName().startsWith("Generator")) {
            log.debug(loggingEvent.getRenderedMessage());
          } else {
            if (loggingEvent.getLevel().toInt() == Priority.WARN_INT) {
              log.warn(loggingEvent.getRenderedMessage());
            } else {
              log.info(loggingEvent.getRenderedMessage());
            }
          }
          break;
        case Priority.ERROR_INT:
        case Priority.FATAL_INT:
          log.error(loggingEvent.getLoggerName()+"|"+loggingEvent.getRenderedMessage());
          if (loggingEvent.getThrowableInformation() != null) {
            log.error(loggingEvent.getThrowableInformation().getThrowable());
          }
          break;
        default:
          log.debug(loggingEvent.getRenderedMessage());
      }
    }

    /**
     * No layout is needed because the rendered message is passed on directly, and close has
     * nothing to release.
     */
    public boolean requiresLayout() {
      return false;
    }

    public void close() {
    }
  }
}
