/*
 * Maven goal, run by default in the process-sources phase, that generates SNMP agent source code
 * from MIB modules and a project file. execute gathers MIB files from the configured file sets and
 * splits the license parameter, then calls run, which loads the user config, sends log4j output to
 * the Maven log, checks the license and only then calls generate. generate loads the project into
 * the shared config, compiles the MIB files or opens an existing repository, copies the chosen
 * modules' objects into one MIBRepository and runs every generation job from the config. The
 * static config is read and written by run, validateLicense and generate in turn, so they must run
 * in that order.
 */
package com.dorretia.agenpro.maven.plugins;

import com.taldatec.agenpro.AgenProConfig;
import com.taldatec.agenpro.Generator;
import com.taldatec.agenpro.Job;
import com.taldatec.common.velocity.Log4JProxy;
import com.taldatec.commons.mib.editor.SmiEditorPanel;
import com.taldatec.mib.MIBAgentCaps;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.ObjectID;
import com.taldatec.repository.DefaultRepositoryManager;
import com.taldatec.util.FileUtilities;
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
import java.util.Calendar;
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

@Mojo(name = "agenpro", defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class AgenMojo extends AbstractMojo {

    /**
     * Compared with the decrypted license bytes in validateLicense: byte 0 must equal LIC_PRODUCT
     * or LIC_SUITE, and byte 1 is checked against LIC_VERSION.
     */
    private static final byte LIC_PRODUCT = 1;
    private static final byte LIC_SUITE = 80;
    private static final byte LIC_VERSION = 4;
    private static final byte LIC_RELEASE = 2;
    private static final byte LIC_PATCHLEVEL = 1;
    /**
     * Set by validateLicense: null when the three date bytes of the license are all zero (no
     * expiry), otherwise the decoded expiration date.
     */
    private static GregorianCalendar licenseExpiration;
    /**
     * Static, so the same config object, and whatever run and generate put into it, is shared by
     * every instance of this mojo in the JVM.
     */
    private static UserConfigFile config = new UserConfigFile(true);
    /**
     * Byte 3 of the last license that got past the version and date checks; run passes it as the
     * required mode when it validates the upgrade license.
     */
    private static byte licenseMode = 0;
    private byte licenseType;
    /**
     * Replaced with the suite label by validateLicense when byte 0 of the license equals
     * LIC_SUITE.
     */
    private String licenseText = "AgenPro ";


    /**
     * Created by execute if missing, and passed to the jobs as their output path.
     */
    @Parameter(defaultValue = "${basedir}/src/generated/java", required = true)
    private String ioBaseDirectory;

    @Parameter(defaultValue = "${basedir}/src/main/agenpro/agent.prj", required = true)
    private File agentProjectFile;

    @Parameter(defaultValue = "${basedir}", required = true, readonly = true)
    private File baseDir;

    /**
     * Each FileSet directory is resolved against baseDir; an empty include list matches every file
     * ("**").
     */
    @Parameter(required = true)
    private List<FileSet> mibFileSets;

    /**
     * Used only when the file sets give no MIB files; generate then opens this repository instead
     * of compiling.
     */
    @Parameter
    private File repositoryPath;

    /**
     * Expected as two parts separated by "/": the license first, then its key text; any other
     * shape yields two empty strings.
     */
    @Parameter
    private String licenseKey;

    @Parameter
    private File configPath;

    /**
     * Applied only to modules compiled from MIB files, before the include filter; ignored in
     * repository mode.
     */
    @Parameter
    private List excludedModules;

    /**
     * When non-empty, keeps only the compiled modules named here; ignored in repository mode.
     */
    @Parameter
    private List includedModules;

    @Parameter
    private String packageName;

    @Parameter(defaultValue = "${basedir}/src/main/agenpro/templates/", required = true)
    private String templatesRootPath;

    /**
     * Prepares the shared config and the license state, then hands over to generate; on a missing
     * or invalid license it terminates the whole JVM with System.exit(1) instead of throwing, so
     * Maven stops too.
     */
    private void run(
            File agentProjectFile,
            String license,
            String keyFile,
            String ioBaseDirectory,
            File configPath,
            File[] mibPaths,
            String repositoryPath,
            List excludedModules,
            List includedModules,
            String packageName,
            String templateRootPath,
            String outputPath) throws MojoExecutionException {

        // Events logged through this log4j logger carry the name "Velocity", which MojoAppender
        // demotes to debug.
        final Log  logger = getLog();
        Log4JProxy.logger = Logger.getLogger("Velocity");
        logger.info("AgenPro 4.2.1 - Code Generator for SNMP.");
        logger.info("Copyright (C) 2002-2018, Example Author. All rights reserved.");

        // Removes any appenders configured earlier, then attaches MojoAppender as the only root
        // appender, so log4j output from the libraries ends up in the Maven log.
        BasicConfigurator.resetConfiguration();
        BasicConfigurator.configure(new MojoAppender());

        // An explicit configPath takes precedence; otherwise the config is looked up by its newer
        // file name.
        if (configPath != null) {
            config.setConfigFile(configPath.getPath());
        } else {
            config.setConfigName("AgenPro4.cf");
        }

        // fall back to the old config and store it under the new name
        boolean configured = config.read(true);
        // If nothing is found under the newer name, the older name is tried; on success the
        // content is written back under the newer name, so later runs find it directly.
        if (!configured) {
            config.setConfigName("AgenPro3.cf");
            configured = config.read(true);
            if (configured) {
                config.setConfigName("AgenPro4.cf");
                config.write();
            }
        }
        if (configured) {
            logger.info("Loaded config from "+config.getConfigFile());
        } else {
            logger.warn("Failed to load config from "+config.getConfigFile());
        }

        // A license from the plugin parameter replaces the one stored in the config; the key text
        // is only replaced together with a license.
        if (license != null) {
            config.put("agenpro.License", license);
            if (keyFile != null) {
                config.put("agenpro.LicenseKey", keyFile);
            }
        }

        byte[] licenseBytes = Validate.fromHexString(config.get("agenpro.License", null));
        byte[] keyBytes = config.get("agenpro.LicenseKey", "").getBytes();

        // NULL value?
        if ((licenseBytes == null) || (keyBytes == null)) {
            // Waits five seconds, then ends the JVM with exit code 1.
            logger.error("No license");
            try { Thread.sleep(5000); } catch (Exception e) {};
            System.exit(1);
        }

        int v = 0;
        int requireTargetLicense = 0;
        Byte targetMode = null;

        // validateLicense returns 0 for an invalid license, otherwise the signed version byte. A
        // positive value skips the loop entirely. Every path through the body ends in System.exit
        // or break, so the body runs at most once.
        while ((v = validateLicense(licenseBytes, keyBytes, targetMode)) <= 0) {
            // A negative version byte demands an upgrade license: the main license's mode becomes
            // the required mode and its absolute version is remembered. Example: main byte 1 is
            // -4, so requireTargetLicense is 4; an upgrade with byte 1 equal to 3 and the same
            // mode returns 3, and 4 - 1 == 3 passes the check below.
            if (v < 0) {
                // try to upgrade
                targetMode = licenseMode;
                byte[] upgradeBytes =
                        Validate.fromHexString(config.get("agenpro.LicenseUpgrade", null));
                byte[] upgradeKeyBytes = config.get("agenpro.LicenseKeyUpgrade", "").getBytes();
                requireTargetLicense = Math.abs(v);
                int minLic = v;
                v = validateLicense(upgradeBytes, upgradeKeyBytes, targetMode);
                // If the upgrade does not validate, v goes back to the negative value from the
                // main license.
                if (v <= 0) {
                    v = minLic;
                }

            }
            // A valid upgrade must be exactly one version below the version the main license
            // demands, else the JVM exits.
            if (requireTargetLicense != 0) {
                if ((requireTargetLicense-1 != v) && (v > 0)) {
                    logger.error("License not matching major version of plugin.");
                    try {Thread.sleep(3000);} catch (Exception e) {};
                    System.exit(1);
                    continue;
                }
            }
            // Only reachable with v == 0 if the first call returned 0, that is, the main license
            // itself is invalid.
            if (v == 0) {
                logger.error("The current license information is invalid for version "+LIC_VERSION+" of AgenPro.");
                try {Thread.sleep(3000);} catch (Exception e) {};
                System.exit(1);
                continue;
            }
            if (v < 0) {
                targetMode = licenseMode;
                requireTargetLicense = Math.abs(v);
            }
            break;
        }
        // Reached only after the license checks above have passed.
        generate(agentProjectFile, mibPaths, repositoryPath, excludedModules, includedModules,
                packageName, templateRootPath, outputPath);
    }

    /**
     * The code generation that a valid license leads to.
     */
    void generate(
            File agentProjectFile,
            File[] mibPaths,
            String repositoryPath,
            List excludedModules,
            List includedModules,
            String packageName,
            String templateRootPath,
            String outputPath) throws MojoExecutionException {

        // Everything below reads its settings from the shared config that run has already filled
        // with the user config and the license entries.
        final Log  logger = getLog();
        // upgrade config
        AgenProConfig.fixIOTemplates(config);
        // The project is reset before loading, so the settings that the jobs read later come from
        // agentProjectFile.
        AgenProConfig.resetProject(config);
        AgenProConfig.loadProject(config, agentProjectFile.getPath(),
                null, true);


        List mibs = null;
        // mibs stays null when no MIB files were found, which switches generate to repository
        // mode.
        if ((mibPaths != null) && (mibPaths.length > 0)) {
            logger.info("Collecting files from MIB paths '"+Arrays.asList(mibPaths)+"'");
            mibs = getFiles(mibPaths);
        }
        if (mibs == null) {
            logger.info("Using all modules from MIB repository '"+repositoryPath+"'");
        } else {
            logger.info("Compiling MIB files: "+mibs);
        }
        MIBRepository mibRepo = new MIBRepository();
        DefaultRepositoryManager mgr;
        try {
            mgr = new DefaultRepositoryManager();
            List moduleNames = null;
            if (mibs == null) {
                // Repository mode needs a repository path; without one this throws a
                // RuntimeException rather than a MojoExecutionException.
                if (repositoryPath == null) {
                    throw new RuntimeException(
                            "At least MIB files or MIB repository path have to be " +
                            "configured to run the AgenPro plugin");
                }
                mgr.open(new File(repositoryPath));
                // Either every module in the repository or the module list stored in the config is
                // used.
                if (config.getBoolean("agenpro.UseRepositoryModules", false)) {
                    moduleNames = Arrays.asList(mgr.getModuleNames());
                } else {
                    moduleNames = config.getArray("agenpro.Modules");
                }
            } else {
                // Compile mode: the MIB files are compiled through the bridge into an in-memory
                // repository driver, and the module names are read back from that driver
                // afterwards.
                SmiCompiler.Strictness strictness =
                        SmiCompiler.Strictness.standard;
                MemRepositoryDriver memRepositoryDriver = new MemRepositoryDriver();
                SmiManagerBridge bridge = new SmiManagerBridge(mgr, mibRepo, memRepositoryDriver);
                bridge.setRepositoryDriver(memRepositoryDriver);
                CompilationMonitor compilationMonitor = new CompilationMonitor() {
                    public boolean loadingProgress(String name, int index, int count) {
                        logger.info("Loading "+name+" "+index+"/"+count);
                        return true;
                    }

                    public boolean sortingProgress(String name, int index, int count) {
                        logger.info("Sorting "+name+" "+index+"/"+count);
                        return true;
                    }

                    public boolean compilationProgress(String name, int index, int count) {
                        logger.info("Compiling "+name+" "+index+"/"+count);
                        return true;
                    }
                };
                // storeIntoRepositoryAndLoad with overwriteAlways means that modules already in
                // the repository are replaced by the freshly compiled versions.
                List results = bridge.compile(
                        (File[])mibs.toArray(new File[mibs.size()]),
                        compilationMonitor,
                        SmiCompiler.TargetMode.storeIntoRepositoryAndLoad,
                        SmiCompiler.OverwriteMode.overwriteAlways,
                        strictness);
                boolean fatalErrors = false;
                // The compiler log is printed only when the results contain errors; any such error
                // aborts before code generation.
                if ((results != null) && results.size() > 0){
                    fatalErrors =  CompilationResult.hasErrors(results);
                    if (fatalErrors) {
                        logger.error(SmiEditorPanel.getCompilerLogText(results));
                    }
                }

                if (fatalErrors) {
                    throw new MojoExecutionException("SMI parse error(s) detected, aborting code generation");
                }
                // Copied into an ArrayList because the list from Arrays.asList has a fixed size,
                // and removeAll and iterator.remove below need a list that can shrink.
                moduleNames = new ArrayList(Arrays.asList(memRepositoryDriver.listModuleNames()));
                // remove excluded
                if (excludedModules != null) moduleNames.removeAll(excludedModules);
                // remove not listed
                if (includedModules != null && includedModules.size() > 0) {
                    // Exclusions run first, then the include filter. Example: modules [A, B, C],
                    // excluded [B], included [A, B] gives [A].
                    for (Iterator iterator = moduleNames.iterator(); iterator.hasNext(); ) {
                        String moduleName = (String) iterator.next();
                        if (!includedModules.contains(moduleName)) {
                            iterator.remove();
                        }
                    }
                }
            }
            // Both the module's own objects and the objects it imports go into mibRepo; the first
            // IOException aborts the whole generation.
            for (Iterator it = moduleNames.iterator(); it.hasNext(); ) {
                String moduleName = it.next().toString();
                try {
                    MIBObject[] objects = mgr.getObjects(moduleName);
                    MIBObject[] importedObjects = mgr.getImportedObjects(moduleName);
                    for (int i=0; i<objects.length; i++) {
                        mibRepo.addObject(objects[i]);
                    }
                    for (int i=0; i < importedObjects.length; i++) {
                        mibRepo.addObject(importedObjects[i]);
                    }
                    logger.debug("Loaded module successfully: "+moduleName);
                }
                catch (IOException ex) {
                    logger.error("Error while accessing MIB repository: "+ex.getMessage());
                    throw new MojoExecutionException("Error while accessing MIB repository: "+ex.getMessage());
                }
            }

            // Jobs are built from the config, the template root and the output path taken from
            // ioBaseDirectory.
            Vector jobs = Job.getJobs(config, templateRootPath, outputPath);

            if (packageName != null) {
                // Keys and values are parallel arrays. Surplus values are dropped first, so the
                // index of "package" in keys also points at its value. Example: keys [a, package],
                // values [x, y, z] becomes values [x, y], then y is replaced by packageName.
                Vector keys = config.getArray("agenpro.property.key.");
                Vector values = config.getArray("agenpro.property.value.");
                while ((values.size() > keys.size()) && (values.size() > 0)) {
                    values.remove(values.size()-1);
                }
                int i = keys.indexOf("package");
                if (i >= 0) {
                    values.set(i, packageName);
                } else {
                    keys.add("package");
                    values.add(packageName);
                }
                config.putArray("agenpro.property.key.", keys);
                config.putArray("agenpro.property.value.", values);
                logger.info("Using package name '"+packageName+"'");
            }

            int numErrors = 0;
            for (int i = 0; i < jobs.size(); i++) {
                try {
                    logger.info("Running job #" + (i + 1));
                    // The agent capabilities are only passed on if the configured OID resolves to
                    // a MIBAgentCaps object; otherwise the generator gets null.
                    MIBObject obj =
                            mibRepo.getObject(new ObjectID(config.get("agenpro.AgentCapabilities", "")));
                    MIBAgentCaps agentCaps = null;
                    if (obj instanceof MIBAgentCaps) {
                        agentCaps = (MIBAgentCaps) obj;
                    }
                    Job job = (Job)jobs.get(i);
                    Generator generator = new Generator(i, mibRepo, mgr, config, moduleNames, job, null,
                            agentCaps);
                    generator.run();
                    // Errors the generator reports are summed across jobs.
                    numErrors += generator.getLastNumErrors();
                }
                catch (Exception ex) {
                    // An exception counts as one error and stops all remaining jobs.
                    logger.error("I/O error while running generation job #" +
                              (i + 1) + ": " +
                              ex.getMessage());
                    numErrors++;
                    break;
                }
            }
            logger.info("Finished all jobs with " + numErrors +
                      " error(s), AgenPro terminated.");
            // Any error at all, from a job or an exception, fails the build.
            if (numErrors > 0) {
                throw new MojoExecutionException("Code generation failed with " +
                        numErrors + " error(s)");
            }
        }
        catch (IOException ex) {
            // Raised by the repository manager while it is created or opened.
            logger.error("Could not open MIB repository: " + ex.getMessage());
            throw new MojoExecutionException(
                    "Could not open MIB repository: " + ex.getMessage());
        }
    }



    /**
     * Directories are expanded through FileUtilities.getSubtree; plain files are added as they
     * are, in the order given.
     */
    private static List getFiles(File[] mibPaths) {
        List mibs = new ArrayList(mibPaths.length+1);
        for (int i=0; (i<mibPaths.length); i++) {
            File f = mibPaths[i];
            if (f.isDirectory()) {
                mibs.addAll(FileUtilities.getSubtree(f));
            }
            else {
                mibs.add(f);
            }
        }
        return mibs;
    }



    /**
     * The mojo's execution.
     *
     * @throws MojoExecutionException if an error is occuring in this mojo.
     */
    public void execute()
            throws MojoExecutionException {


        File ioBase = new File(ioBaseDirectory);
        if ((ioBase != null) && (!ioBase.exists())) {
            // Creates the output directory and any missing parent directories.
            ioBase.mkdirs(); // create io.basedir if not already present
        }

        // handle license/version
        String license = null;
        String keyFile = null;
        // Without a licenseKey parameter, license and keyFile stay null, so run uses whatever the
        // config already holds.
        if (licenseKey != null) {
            String[] parts = getLicenseParts(licenseKey);
            license = parts[0];
            keyFile = parts[1];
        }

        // handle mib files:
        Set files = new HashSet();
        // A Set removes files matched by more than one file set, but the HashSet does not keep the
        // scan order.
        for (int i=0; ((mibFileSets != null) && (i < mibFileSets.size())); i++) {
            FileSet mibFileSet = mibFileSets.get(i);
            try {
                // The first file set that fails to scan stops the build.
                files.addAll(toFileList(baseDir, mibFileSet));
            }
            catch (IOException  ex) {
                getLog().error("IO exception while determining file set: " +
                          mibFileSet, ex);
                throw new MojoExecutionException("IO exception while determining file set: " +
                          mibFileSet, ex);
            }
        }

        // ioBaseDirectory is passed twice: as the I/O base directory and as the jobs' output path.
        run(agentProjectFile, license, keyFile,
                ioBase!=null?ioBase.getPath():null,
                configPath, (File[])files.toArray(new File[files.size()]),
                repositoryPath != null ? repositoryPath.getPath() : null,
                excludedModules, includedModules, packageName,
                templatesRootPath, ioBaseDirectory);
    }

    /**
     * Return list of files from fileset
     * @param basedir base directory the file set directory is relative to
     * @param fileSet FileSet
     * @return List
     * @throws IOException EXception
     */
    public List<File>  toFileList(File basedir, FileSet fileSet)
            throws IOException
    {
        // The directory is taken relative to basedir; with no include patterns every file under it
        // matches.
        File d = new File(basedir, fileSet.getDirectory());
        String includes = toFileString(fileSet.getIncludes());
        if (includes.trim().length() == 0) {
            includes = "**";
        }
        // Includes and excludes are passed as comma-separated pattern strings, the form that
        // FileUtils.getFiles takes.
        List<File> fileList =
                FileUtils.getFiles(d,
                        includes,
                        toFileString(fileSet.getExcludes()));
        getLog().info("Scanned directory '" + d +
                "' for matching files, result is " + fileList);
        return fileList;
    }

    private static String toFileString(List<String> list)
    {
        // Joins the patterns with ", "; an empty list gives an empty string.
        StringBuilder buf = new StringBuilder();
        for (String aList : list) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(aList);
        }
        return buf.toString();
    }

    private String[] getLicenseParts(String licenseKey) {
        // Example: "abc/xyz" gives ["abc", "xyz"] after trimming; "abc" or "a/b/c" gives ["", ""].
        StringTokenizer st = new StringTokenizer(licenseKey, "/");
        String[] result = new String[] { "", "" };
        if (st.countTokens() == 2) {
            result[0] = st.nextToken().trim();
            result[1] = st.nextToken().trim();
        }
        return result;
    }

    private int validateLicense(byte[] licenseData,
                                 byte[] keyData,
                                 Byte requiredLicenseMode)
    {
        // Returns 0 for a license that does not decrypt with the key or fails a check, otherwise
        // byte 1 of the license as a signed int.
        byte[] lic = Validate.decrypt(licenseData,
                new String(keyData).toCharArray());

        // Without a required mode the absolute version byte must be at least LIC_VERSION; with a
        // required mode it must be exactly LIC_VERSION - 1, which is the form an upgrade license
        // takes.
        if ( (lic == null) ||
                (lic.length < 7) ||
                ((lic[0] != LIC_PRODUCT) &&
                        (lic[0] != LIC_SUITE)) ||
                ((Math.abs((int)lic[1]) < LIC_VERSION) &&
                        (requiredLicenseMode == null)) ||
                ((Math.abs((int)lic[1])+1 != LIC_VERSION) &&
                        (requiredLicenseMode != null)) )
        {
            return 0;
        }

        // Bytes 4 to 6 hold the year offset from 2000, the month counted from 1 (so 1 is
        // subtracted for GregorianCalendar) and the day.
        GregorianCalendar expirationDate =
                new GregorianCalendar(2000+(int)lic[4], lic[5]-1, lic[6]);

        // reject system clocks set before 1 Jan 2007 (month 12 rolls over)
        GregorianCalendar now = new GregorianCalendar();
        if (now.getTime().before(
                new GregorianCalendar(2006,12,1).getTime()))
        {
            return 0;
        }

        // All three date bytes at zero means the license never expires; otherwise a date before
        // the current time makes the license invalid.
        if (!
                (((int)lic[4] == 0) && ((int)lic[5] == 0) && ((int)lic[6] == 0)) &&
                (now.getTime().before(now.getTime()) ||
                        expirationDate.getTime().before(now.getTime())))
        {
            return 0;
        }
        if ( ((int)lic[4] == 0) && ((int)lic[5] == 0) && ((int)lic[6] == 0)) {
            licenseExpiration = null;
        }
        else {
            licenseExpiration = expirationDate;
        }

        // Stored before the mode comparison, so licenseMode changes even when this call then
        // returns 0.
        licenseMode = lic[3];

        if ((requiredLicenseMode != null) &&
                (licenseMode != requiredLicenseMode.byteValue()))
        {
            return 0;
        }

        licenseType = lic[0];

        // A license that passes is put into the config under the main keys, or under the upgrade
        // keys when a mode was required.
        if (requiredLicenseMode == null) {
            config.put("agenpro.License", Validate.asHexString(licenseData));
            config.put("agenpro.LicenseKey", new String(keyData));
        }
        else {
            config.put("agenpro.LicenseUpgrade", Validate.asHexString(licenseData));
            config.put("agenpro.LicenseKeyUpgrade", new String(keyData));
        }
        if (lic[0] == LIC_SUITE) {
            licenseText = ((licenseType == LIC_PRODUCT)) ?
                    "AgenPro " : "AGENT++ Suite ";
        }
        return (int)lic[1];
    }

    private int checkLicense(byte[] licenseData, byte[] keyData) {
        GregorianCalendar now = new GregorianCalendar();
        byte[] lic = Validate.decrypt(licenseData,
                new String(keyData).toCharArray());

        if ( (lic == null) ||
                (lic.length < 7) ||
                ((lic[0] != LIC_PRODUCT) &&
                        (lic[0] != LIC_SUITE)) ||
                ( ((int)lic[1] != LIC_VERSION)) )
        {
            return 0;
        }

        GregorianCalendar expirationDate =
                new GregorianCalendar(2000+(int)lic[4], lic[5]-1, lic[6]);

        if ((!
                (((int)lic[4] == 0) && ((int)lic[5] == 0) && ((int)lic[6] == 0))) &&
                (expirationDate.getTime().before(now.getTime()) ||
                        expirationDate.getTime().before(
                                // must not have expired before Apr 15 2006
                                new GregorianCalendar(2006,Calendar.APRIL,15).getTime()))) {
            return 0;
        }
        if ( ((int)lic[4] == 0) && ((int)lic[5] == 0) && ((int)lic[6] == 0)) {
            licenseExpiration = null;
        }
        else {
            licenseExpiration = expirationDate;
        }
        licenseMode = lic[3];
        licenseType = lic[0];
        licenseText = ((licenseType == LIC_PRODUCT)) ?
                "AgenPro " : "AGENT++ Suite ";

        config.put("agenpro.License", Validate.asHexString(licenseData));
        config.put("agenpro.LicenseKey", new String(keyData));

        return (int)lic[0];
    }

    /**
     * Routes log4j events into the Maven Log. INFO and WARN events from loggers whose names start
     * with "Velocity" or "Generator" are demoted to debug; other INFO and WARN events keep their
     * level. ERROR and FATAL events are logged as errors, prefixed with the logger name and
     * followed by any attached throwable, and all other levels go to debug.
     */
    class MojoAppender extends AppenderSkeleton implements Appender {

        protected void append(LoggingEvent loggingEvent) {
            Log logger = getLog();
            switch (loggingEvent.getLevel().toInt()) {
                case Priority.INFO_INT:
                case Priority.WARN_INT:
                    if (loggingEvent.getLoggerName().startsWith("Velocity") ||
                            loggingEvent.getLoggerName().startsWith("Generator")) {
                        logger.debug(loggingEvent.getRenderedMessage());
                    } else {
                        if (loggingEvent.getLevel().toInt() == Priority.WARN_INT) {
                            logger.warn(loggingEvent.getRenderedMessage());
                        } else {
                            logger.info(loggingEvent.getRenderedMessage());
                        }
                    }
                    break;
                case Priority.ERROR_INT:
                case Priority.FATAL_INT:
                    logger.error(loggingEvent.getLoggerName()+"|"+loggingEvent.getRenderedMessage());
                    if (loggingEvent.getThrowableInformation() != null) {
                        logger.error(loggingEvent.getThrowableInformation().getThrowable());
                    }
                    break;
                default:
                    logger.debug(loggingEvent.getRenderedMessage());
                    break;
            }
        }

        /**
         * No layout is needed because append uses the rendered message directly.
         */
        public boolean requiresLayout() {
            return false;
        }

        /**
         * Holds no resources of its own, so there is nothing to release.
         */
        public void close() {
        }
    }

}
