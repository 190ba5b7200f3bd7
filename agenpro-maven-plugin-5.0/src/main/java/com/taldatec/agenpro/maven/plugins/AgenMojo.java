/*
 * Maven goal that checks a product license and then generates agent source code from MIB modules
 * through template-driven jobs. execute resolves the output directory, the license parameter and
 * the MIB file sets, then calls run. run loads a static shared UserConfigFile, routes SNMP4J and
 * Velocity logging into the Maven log, and validates the license bytes; on a missing or invalid
 * license it stops the JVM. generate loads the agent project into the same config, obtains MIB
 * modules either by compiling the given files or from an existing repository, and runs each
 * configured Generator job in order. Any compile or job error fails the build.
 */
package com.taldatec.agenpro.maven.plugins;

import com.taldatec.agenpro.AgenProConfig;
import com.taldatec.agenpro.Generator;
import com.taldatec.agenpro.Job;
import com.taldatec.agenpro.tools.CodeFormatters;
import com.taldatec.common.velocity.LogProxy;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.maven.model.FileSet;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.plexus.util.FileUtils;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.log.LogLevel;

/**
 * Maven goal that runs the AgenPro code generation.
 * 
 */

@Mojo(name="agenpro",defaultPhase = LifecyclePhase.PROCESS_SOURCES)
public class AgenMojo extends AbstractMojo {
    /**
     * The Constant LIC_PRODUCT.
     */
    private final static byte LIC_PRODUCT = 1;
    /**
     * The Constant LIC_SUITE.
     */
    private final static byte LIC_SUITE = 80;
    /**
     * The Constant LIC_VERSION.
     */
    private final static byte LIC_VERSION = 5;
    /**
     * The Constant LIC_RELEASE.
     */
    private final static byte LIC_RELEASE = 0;
    /**
     * The Constant LIC_PATCHLEVEL.
     */
    private final static byte LIC_PATCHLEVEL = 0;

    /**
     * Static expiration of the last accepted license; validateLicense sets it to null when the
     * three date bytes are all zero, meaning no expiration.
     */
    private static GregorianCalendar licenseExpiration;

    /**
     * Type byte (byte 0) of the last license accepted by validateLicense.
     */
    private byte licenseType;
    /**
     * The mode of the current license.
     */
    private static byte licenseMode = 0;

    /**
     * Display prefix that validateLicense replaces, depending on the decrypted type byte.
     */
    private String licenseText = "AgenPro ";

    /**
     * Root of the generated output; execute creates it if it is missing and run passes it to the
     * jobs as their output path.
     */
    @Parameter(defaultValue="${basedir}/src/generated/java",required=true)
    private String ioBaseDirectory;


    /**
     * Project file that generate loads into the shared config after resetting its previous project
     * state.
     */
    @Parameter(defaultValue="${basedir}/src/main/agenpro/agent.prj",required=true)
    private File agentProjectFile;

    /**
     * Base against which each FileSet directory is resolved in toFileList.
     */
    @Parameter(defaultValue="${basedir}",required=true,readonly=true)
    private File baseDir;

    /**
     * Each set is scanned by toFileList; execute merges the results into a HashSet, so a file
     * matched by two sets is compiled once.
     */
    @Parameter(required=true)
    private List<FileSet> mibFileSets;

    /**
     * Used only when no MIB files were collected; generate then opens this repository instead of
     * compiling files.
     */
    @Parameter
    private File repositoryPath;

    /**
     * This is the whole license string, made of the license and its key
     * separated by '/'.
     */
    @Parameter
    private String licenseKey;

    /**
     * Static, so it is shared by every instance of the goal in the JVM; run reads it,
     * validateLicense writes license entries into it, and generate loads the project and package
     * properties into it.
     */
    private static UserConfigFile config = new UserConfigFile(true);

    /**
     * Explicit config file; when null, run falls back to the default config names.
     */
    @Parameter
    private File  configPath;

    /**
     * Module names removed from the compiled module list; ignored when modules come from an
     * existing repository.
     */
    @Parameter
    private List<String> excludedModules;

    /**
     * When non-empty, only these compiled modules are kept, after the exclusions have been
     * applied.
     */
    @Parameter
    private List<String> includedModules;

    /**
     * When set, replaces or adds the "package" entry of the project properties before the jobs
     * run.
     */
    @Parameter
    private String packageName;


    /**
     * Passed to Job.getJobs as the start directory of the templates.
     */
    @Parameter(defaultValue="${basedir}/src/main/agenpro/templates/", required = true)
    private String templatesRootPath;

    /**
     * The common part of code generation
     * @param agentProjectFile file
     * @param licenseString string
     * @param licenseKeyString string
     * @param customConfigFile file
     * @param mibPaths file[]
     * @param repositoryPath directory
     * @param excludedModules by name
     * @param includedModules non-excluded by name
     * @param packageName to be overwritten
     * @param templatePath base path
     * @param outputPath for generated files
     * @throws org.apache.maven.plugin.MojoExecutionException default exception
     */
    private void run(File agentProjectFile,
                     String licenseString,
                     String licenseKeyString,
                     File customConfigFile,
                     File[] mibPaths,
                     String repositoryPath,
                     List<String> excludedModules,
                     List<String> includedModules,
                     String packageName,
                     String templatePath,
                     String outputPath)
    throws MojoExecutionException {
        // Reads the Maven log of this goal once; the inner log adapters call getLog() again for
        // each message.
        Log log = super.getLog();
        // The factory must be installed before the getLogger call below, so that the Velocity
        // logger is a MojoLogAdapter named "Velocity", whose info and warn messages logMojo
        // demotes to debug.
        LogFactory.setLogFactory(new MojoLogFactory());
        LogProxy.logger = LogFactory.getLogger("Velocity");
        log.info("AgenPro 5.0 - Code Generator for SNMP.");
        log.info("Copyright (C) 2002-2020, Example Software. All rights reserved.");
        // A given config file is used as is; otherwise the config is looked up by its default
        // name.
        if (customConfigFile != null) {
            config.setConfigFile(customConfigFile.getPath());
        }
        else {
            config.setConfigName("AgenPro4.cf");
        }
        // If the current config cannot be read, the older config name is tried; when that loads,
        // it is written back under the current name so the next run finds it directly.
        boolean readConfig = config.read(true);
        if (!readConfig) {
            config.setConfigName("AgenPro3.cf");
            readConfig = config.read(true);
            if (readConfig) {
                config.setConfigName("AgenPro4.cf");
                config.write();
            }
        }
        if (readConfig) {
            log.info("Loaded config from "+config.getConfigFile());
        }
        else {
            log.warn("Failed to load config from "+config.getConfigFile());
        }
        // Values from the plugin parameter override stored ones; a key is only stored together
        // with a license string.
        if (licenseString != null) {
            config.put("agenpro.License", licenseString);
            if (licenseKeyString != null) {
                config.put("agenpro.LicenseKey", licenseKeyString);
            }
        }
        // The license is stored hex-encoded and decoded here, while the key is used as the raw
        // bytes of its string.
        byte[] licenseArray = Validate.fromHexString(config.get( "agenpro.License", null));
        byte[] licenseKeyArray = config.get( "agenpro.LicenseKey", "").getBytes();
        int result = -1;
        // Without license data the whole JVM ends with exit code 1 after a short pause, not just
        // this goal.
        if ((licenseArray == null) || (licenseKeyArray == null)) {
            log.error("No license");
            try {
                Thread.sleep(5000);
            }
            catch (Exception ex) {}
            System.exit(1);
        }
        // lm stays null for the base license check; a non-null mode switches validateLicense into
        // upgrade checking.
        Byte lm = null;
        int majorVersion = 0;
        // Both branches break, so the body runs exactly once.
        while (true) {
            // validateLicense returns 0 for an invalid license and otherwise the version byte,
            // which may be negative.
            result = validateLicense(licenseArray, licenseKeyArray, lm);
            if (result <= 0) {
                // A negative version triggers a check of the stored upgrade license, which must
                // carry the mode just recorded by the base check.
                if (result < 0) {
                    // license invalid for base version, try upgrade license
                    lm = licenseMode;
                    licenseArray = Validate.fromHexString(config.get(
                            "agenpro.LicenseUpgrade", null));
                    licenseKeyArray = config.get(
                            "agenpro.LicenseKeyUpgrade", "").getBytes();
                    // majorVersion is the base version made positive; for example, a base result
                    // of -5 gives 5.
                    majorVersion = Math.abs(result);
                    int oldResult = result;
                    result = validateLicense(licenseArray,
                            licenseKeyArray, lm);
                    // A failed upgrade check restores the negative base result, so the branch
                    // below accepts the base license.
                    if (result<=0) {
                        result = oldResult;
                    }
                }
                // The upgrade license must be exactly one version below the base: with
                // majorVersion 5, an upgrade result of 4 passes because 5-1 equals 4, while any
                // other positive value ends the JVM.
                if ((majorVersion != 0) && ((majorVersion-1) != result) && (result > 0)) {
                    log.error("License not matching major version of plugin.");
                    try { Thread.sleep(3000); } catch (Exception ex) {}
                    System.exit(1);
                }
                else if ((result == 0)) {
                    log.error("The current license information is " +
                            "invalid for version "+LIC_VERSION+" of AgenPro.");
                    try { Thread.sleep(3000); } catch (Exception ex) {}
                    System.exit(1);
                }
                else if (result < 0) {
                    lm = Byte.valueOf(licenseMode);
                    result = Math.abs(result);
                }
                break;
            }
            else break;
        }

        // Reached only when the license checks above did not end the JVM.
        generate(agentProjectFile, mibPaths, repositoryPath, excludedModules, includedModules,
                packageName, templatePath, outputPath);
    }

    /**
     * The code generation that a valid license leads to.
     * @param agentProjectFile file
     * @param mibPaths file[]
     * @param repositoryPath directory
     * @param excludedModules by name
     * @param includedModules non-excluded by name
     * @param packageName to be overwritten
     * @param startDir templates base path
     * @param outputPath for generated files
     * @throws org.apache.maven.plugin.MojoExecutionException default exception
     */
    void generate(File agentProjectFile,
                  File[] mibPaths,
                  String repositoryPath,
                  List<String> excludedModules,
                  List<String> includedModules,
                  String packageName,
                  String startDir,
                  String outputPath)
    throws MojoExecutionException {
        // Generation relies on the license and the I/O templates already held in the static
        // config.
        Log log = super.getLog();
        // fix the I/O templates of the config
        AgenProConfig.fixIOTemplates(config);
        // clean config
        AgenProConfig.resetProject(config);
        // Reset comes before load so that settings from an earlier project in the shared static
        // config do not leak into this one.
        AgenProConfig.loadProject(config, agentProjectFile.getPath(), null, null, true, false);
        List<File> files = null;
        // files stays null when no MIB paths were given, including an empty array, which selects
        // the repository branch below.
        if ((mibPaths != null) && (mibPaths.length > 0)) {
            log.info("Collecting files from MIB paths '"+Arrays.asList(mibPaths)+"'");
            files = getFiles(mibPaths);
        }
        if (files == null) log.info("Using all modules from MIB repository '"+repositoryPath+"'");
        else
            log.info("Compiling MIB files: "+files);

        // Receives the objects of all selected modules and is handed to each Generator.
        MIBRepository sourceRepository = new MIBRepository();
        try {
            DefaultRepositoryManager repositoryManager =
                    new DefaultRepositoryManager();
            List<String> modules;
            // Repository branch: without files, a repository path is mandatory, otherwise a
            // RuntimeException ends the goal.
            if (files == null) {
                if (repositoryPath != null) {
                    repositoryManager.open(new File(repositoryPath));
                }
                else {
                    throw new RuntimeException("At least MIB files or MIB " +
                                "repository path have to be " +
                                "configured to run the AgenPro " +
                                "plugin");
                }
                // With the flag set, every module in the repository is used; otherwise the module
                // list stored in the config is used.
                if (AgenMojo.config.getBoolean("agenpro.UseRepositoryModules", false)) {
                    modules = Arrays.asList(repositoryManager.getModuleNames());
                }
                else {
                    modules = AgenMojo.config.getArray("agenpro.Modules");
                }
            }
            else {
                // Compile branch: the files are compiled into an in-memory repository driver
                // through the bridge, which also loads the results into sourceRepository.
                SmiCompiler.Strictness strictness =
                        SmiCompiler.Strictness.standard;
                MemRepositoryDriver repositoryDriver =
                        new MemRepositoryDriver();
                SmiManagerBridge smiManagerBridge =
                        new SmiManagerBridge(repositoryManager, sourceRepository, repositoryDriver);
                smiManagerBridge.setRepositoryDriver(repositoryDriver);
                // The monitor only logs the sorting, loading and compilation progress of each
                // module at info level.
                CompilationMonitor compilationMonitor = new CompilationMonitor() {

                    @Override
                    public boolean sortingProgress(String name, int index, int depth) {
                        log.info("Sorting "+name + " " + index+"/"+depth);
                        return true;
                    }

                    @Override
                    public boolean loadingProgress(String name, int index, int depth) {
                        log.info("Loading "+name + " " + index+"/"+depth);
                        return true;
                    }

                    @Override
                    public boolean compilationProgress(String name, int index, int depth) {
                        log.info("Compiling "+name + " " + index+"/"+depth);
                        return true;
                    }
                };
                // Existing modules in the driver are always overwritten, and compiled modules are
                // stored and loaded in one call.
                List<CompilationResult> results = smiManagerBridge.compile(files.toArray( new File[] {}), compilationMonitor, SmiCompiler.TargetMode.storeIntoRepositoryAndLoad, SmiCompiler.OverwriteMode.overwriteAlways, strictness);
                boolean errorsFound = false;
                // A null or empty result list counts as success; otherwise all compiler messages
                // are logged at once before failing.
                if ((results != null) && (results.size() > 0)) {
                    errorsFound = CompilationResult.hasErrors(results);
                    if (errorsFound) {
                        log.error(SmiEditorPanel.getCompilerLogText(results));
                    }
                }
                if (errorsFound) {
                    throw new MojoExecutionException("SMI parse error(s) detected, aborting code generation");
                }
                // The names are copied into an ArrayList because the list from Arrays.asList has a
                // fixed size, and removeAll and removeIf would throw on it.
                modules = new ArrayList<>(Arrays.asList(repositoryDriver.listModuleNames()));
                if (excludedModules != null) {
                    modules.removeAll(excludedModules);
                }
                // Exclusion runs first, so a module named in both lists is dropped; for example,
                // modules [A, B, C] with excluded [B] and included [B, C] leave [C].
                if ((includedModules != null) && (includedModules.size() > 0)) {
                    modules.removeIf(mod -> !includedModules.contains(mod));
                }
            }

            // Load MIB modules
            for (String moduleName: modules) {
                try {
                    MIBObject[] objects = repositoryManager.getObjects(moduleName);
                    MIBObject[] importedObjects = repositoryManager.getImportedObjects(moduleName);
                    for (MIBObject object : objects) {
                        sourceRepository.addObject(object);
                    }
                    for (MIBObject object : importedObjects) {
                        sourceRepository.addObject(object);
                    }
                    log.debug("Loaded module successfully: "+moduleName);
                } catch (IOException ex) {
                    log.error("Error while accessing MIB repository: "+ex.getMessage());
                    throw new MojoExecutionException("Error while accessing MIB repository: "+ex.getMessage());
                }
            }

            // create jobs
            List<Job> jobs = Job.getJobs(config, startDir, outputPath, false);
            // prepare properties for jobs
            if (packageName != null) {
                // Property keys and values are parallel arrays matched by index.
                Vector<String> keys = config.
                        getArray( "agenpro.property.key.");
                Vector<String> values = config.
                        getArray( "agenpro.property.value.");
                // Surplus values are dropped so that indices line up; for example, keys [package,
                // author] with values [a, b, c] become values [a, b], and "package" at index 0
                // then gets packageName.
                while (values.size() > keys.size()) {
                    values.remove(values.size()-1);
                }
                int index = keys.indexOf("package");
                if (index >= 0) {
                    values.set(index, packageName);
                }
                else {
                    keys.add("package");
                    values.add(packageName);
                }
                // Writes both arrays back so the jobs that run below see the overridden package.
                config.putArray( "agenpro.property.key.", keys);
                config.putArray( "agenpro.property.value.", values);
                log.info("Using package name '" + packageName + "'");
            }
            // iterate through all jobs
            int numErrors = 0;
            int i = 0;
            // i advances only after a job succeeds; an exception counts as one error and stops all
            // remaining jobs.
            while (i < jobs.size()) {
                try {
                    log.info("Running job #"+(i+1));
                    Generator generator;
                    // The agent capabilities object is looked up again for each job; anything that
                    // is not an MIBAgentCaps leaves agentCaps null.
                    MIBObject object = sourceRepository.getObject(new ObjectID(config.get(
                            "agenpro.AgentCapabilities", "")));
                    MIBAgentCaps agentCaps = null;
                    if (object instanceof MIBAgentCaps) {
                        agentCaps = (MIBAgentCaps)object;
                    }
                    Job job = jobs.get(i);
                    // The job index, the module list and the formatters loaded from the config are
                    // handed to each generator.
                    generator = new Generator(i,
                            sourceRepository, repositoryManager, config, modules,
                            job, null, agentCaps, CodeFormatters.loadFormatters(config));
                    generator.run();
                    // Errors reported by a job add to the total without stopping the following
                    // jobs.
                    numErrors += generator.getLastNumErrors();
                    ++i;
                }
                catch (Exception ex) {
                    log.error(
                            "I/O error while running generation job #"+
                                    (i+1)+": "+ex.getMessage());
                    // stop on the first failing job
                    ++numErrors;
                    break;
                }
            }
            log.info("Finished all jobs with "+
                    numErrors+" error(s), AgenPro terminated.");
            // Any counted error, whether from a failed job or from errors a generator reported,
            // fails the build.
            if (numErrors > 0) {
                throw new MojoExecutionException("Code generation failed with "+
                        numErrors+" error(s)");
            }
        } catch (IOException ex) {
            // Catches I/O errors from opening the repository and from the calls in the block
            // above; module loading errors were already wrapped separately.
            log.error("Could not open MIB repository: "+ex.getMessage());
            throw new MojoExecutionException("Could not open MIB repository: "+
                    ex.getMessage());
        }
    }

    /**
     * Gets the list of files.
     * 
     * @param files root directories to search in.
     * @return the files in the directories.
     */
    private static List<File> getFiles(File[] files) {
        // Directories are expanded through FileUtilities.getSubtree, and every other entry is kept
        // as given, in input order.
        List<File> result = new ArrayList<>(files.length);
        for (File file : files) {
            if (file.isDirectory()) {
                result.addAll(FileUtilities.getSubtree(file));
            }
            else {
                result.add(file);
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see org.apache.maven.plugin.AbstractMojo#execute()
     */
    @Override
    public void execute() throws MojoExecutionException {
        // The output directory must exist before any job writes into it; a failed mkdirs fails the
        // goal.
        File outputDirectory = new File(ioBaseDirectory);
        if (!outputDirectory.exists()) {
            if (!outputDirectory.mkdirs()) {
                getLog().error("Cannot create directory '"+outputDirectory.getAbsolutePath()+"'");
                throw new MojoExecutionException("Cannot create directory '"+outputDirectory.getAbsolutePath()+"'");
            }
        }
        String licenseString = null;
        String licenseKeyString = null;
        // The combined license parameter is split into license and key; getLicenseParts yields two
        // empty strings when it does not have exactly two parts.
        if (this.licenseKey != null) {
            String[] key = getLicenseParts(licenseKey);
            licenseString = key[0];
            licenseKeyString = key[1];
        }
        // A HashSet removes duplicate files across file sets but does not keep their order.
        Set<File> mibPaths = new HashSet<>();
        for (int i= 0; mibFileSets != null && i<mibFileSets.size(); i++) {
            FileSet fileSet = mibFileSets.get(i);
            try {
                mibPaths.addAll(toFileList(baseDir, fileSet));
            } catch (IOException ex) {
                getLog().error("IO exception while determining file set: "+fileSet, ex);
                throw new MojoExecutionException("IO exception while determining file set: "+fileSet, ex);
            }
        }
        // A missing repository path is passed as null, which generate only accepts when MIB files
        // were found.
        run(agentProjectFile,
                licenseString, licenseKeyString, configPath, mibPaths.toArray(new File[0]), (repositoryPath != null) ? repositoryPath.getPath() : null, excludedModules, includedModules,
                packageName, templatesRootPath, ioBaseDirectory);
    }

    /**
     * To file list list.
     *
     * @param baseDir the base dir
     * @param fileSet the file set
     * @return the list
     * @throws IOException the io exception
     */
    public List<File> toFileList (File baseDir,FileSet fileSet) throws IOException {
        // The file set directory is resolved against the project base directory.
        File directory = new File(baseDir, fileSet.getDirectory());

        // Patterns are joined into the comma-separated form that FileUtils.getFiles expects; for
        // example, ["*.mib", "*.txt"] becomes "*.mib, *.txt".
        String includes = toFileString(fileSet.getIncludes());
        // An empty include list would match nothing, so it is widened to "**".
        if (includes.trim().length() == 0) {
            includes = "**"; // scan everything
        }
        String excludes = toFileString(fileSet.getExcludes());

        List<File> result = FileUtils.getFiles(directory, includes, excludes);
        getLog().info("Scanned directory '"+directory+"' for matching files, result is " +
                result);
        return result;
    }

    /**
     * To file string string.
     *
     * @param list the list
     * @return the string
     */
    private static String toFileString(List<String> list) {
        // Items are joined with ", "; an empty list gives an empty string.
        StringBuilder buf = new StringBuilder();

        for (String s : list) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(s);
        }
        return buf.toString();
    }

    /**
     * Parses the <code>licenseKey</code> parameter and splits it at '/' into its parts,
     * i.e., the license string and the license key.
     * @param licenseString the user-provided whole license string.
     * @return a two-element String array with the following indices:
     * <UL>
     * <LI>0 - the license string as a hex-encoded string
     * <LI>1 - the license key that unlocks the license.
     * </UL>
     */
    private String[] getLicenseParts(String licenseString) {
        // StringTokenizer skips empty tokens, so "x//y" also gives two parts, while "x/y/z" gives
        // three and leaves both parts empty.
        StringTokenizer st = new StringTokenizer(licenseString, "/");
        String[] key = new String[] {"", ""};
        if (st.countTokens() == 2) {
            key[0] = st.nextToken().trim();
            key[1] = st.nextToken().trim();
        }
        return key;
    }

    /**
     * Check if a given license (components) is valid. If so, remember the
     * license data.
     * @param licenseArray byte[]
     * @param licenseKeyArray byte[]
     * @param lm byte
     * @return int the version the license is for.
     */
    @SuppressWarnings("unused")
    private int validateLicense(byte[] licenseArray, byte[] licenseKeyArray,
            Byte lm) {
        // The license bytes are decrypted with the key string as a password; a null result means
        // the key does not unlock the license.
        byte[] l = Validate.decrypt(licenseArray,
                (new String(licenseKeyArray)).toCharArray());
        // Rejects a missing or short payload or an unknown type byte; a base check (lm null) needs
        // an absolute version of at least LIC_VERSION, and an upgrade check needs an absolute
        // version exactly one below it.
        if ((l == null) || (l.length < 7) || ((l[0] != LIC_PRODUCT) && (l[0] != LIC_SUITE))
                || ((Math.abs(l[1]) < LIC_VERSION) && (lm == null))
                || ((Math.abs(l[1])+1 != LIC_VERSION) && (lm != null))){
            return 0;
        }
        else {
            // Bytes 4 to 6 hold the year offset, month and day; the month is reduced by one
            // because GregorianCalendar counts months from zero.
            GregorianCalendar expiration = new GregorianCalendar(2000+l[4],
                    l[5]-1, l[6]);
            GregorianCalendar currentTime = new GregorianCalendar();
            if (currentTime.getTime().
                    before(new GregorianCalendar(2006, 12, 1).getTime())) {
                return 0;
            }
            else if (((l[4] == 0) && (l[5] == 0) && (l[6] == 0)) ||
                    (!currentTime.getTime().before(currentTime.getTime()) &&
                            !expiration.getTime().before(currentTime.getTime()))) {
                if ((l[4] == 0) && (l[5] == 0) && (l[6] == 0)) {
                    licenseExpiration = null;
                }
                else {
                    licenseExpiration = expiration;
                }
                // The mode is stored before the comparison; in an upgrade check it must equal the
                // mode recorded by the base check, otherwise 0 is returned.
                licenseMode = l[3];
                if ((lm != null) && (licenseMode != lm.byteValue())) {
                    return 0;
                }
                licenseType = l[0];
                // now the license is valid - save it
                if (lm == null) {
                    config.put("agenpro.License",
                            Validate.asHexString(licenseArray));
                    config.put("agenpro.LicenseKey",
                            new String(licenseKeyArray));
                }
                else {
                    config.put("agenpro.LicenseUpgrade",
                            Validate.asHexString(licenseArray));
                    config.put("agenpro.LicenseKeyUpgrade",
                            new String(licenseKeyArray));
                }
                if (l[0] == LIC_SUITE) {
                    licenseText = (licenseType == LIC_PRODUCT)
                            ? "AgenPro " : "AGENT++ Suite ";
                }
                // Returns the raw version byte; a negative value makes run try the upgrade
                // license.
                return l[1];
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Checks if a given license (components) is valid. If so,
     * remember the license data.
     * @param licenseArray byte[]
     * @param licenseKeyArray byte[]
     * @return int the license type, or 0 if the license is invalid.
     */
    @SuppressWarnings("unused")
    private int validateLicense(byte[] licenseArray, byte[] licenseKeyArray) {
        // Variant that requires the version byte to equal LIC_VERSION exactly and returns the type
        // byte instead of the version.
        GregorianCalendar currentTime = new GregorianCalendar();
        byte[] l = Validate.decrypt(licenseArray,
                (new String(licenseKeyArray)).toCharArray());
        if ((l == null) || (l.length < 7) ||
                ((l[0] != LIC_PRODUCT) && (l[0] != LIC_SUITE)) || (l[1] != LIC_VERSION))
        {
            return 0;
        }
        else {
            GregorianCalendar expiration = new GregorianCalendar(
                    2000 + l[4], l[5] - 1, l[6]);
            // Date bytes that are all zero mean no expiration; otherwise the expiration must not
            // lie before the current time or before a fixed calendar date.
            if (((l[4] == 0) && (l[5] == 0) && (l[6] == 0)) ||
                    (!expiration.getTime().before(currentTime.getTime()) &&
                            !expiration.getTime().before(new GregorianCalendar(2006, 3, 15).getTime()))) {
                if ((l[4] == 0) && (l[5] == 0) && (l[6] == 0)) {
                    licenseExpiration = null;
                }
                else {
                    licenseExpiration = expiration;
                }
                // On success the mode, type and display text are recorded, and the license is
                // saved under the base config keys.
                licenseMode = l[3];
                licenseType = l[0];
                licenseText = (licenseType == LIC_PRODUCT) ? "AgenPro " :
                        "TALDATEC Suite ";
                // now the license is valid - save it
                config.put("agenpro.License",
                        Validate.asHexString(licenseArray));
                config.put("agenpro.LicenseKey",
                        new String(licenseKeyArray));
                return l[0];
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Inner class, so the adapters it creates can reach getLog() of the enclosing goal; loggers
     * requested by class or by name both go to the Maven log.
     */
    class MojoLogFactory extends LogFactory {
        @Override
        protected LogAdapter createLogger(Class<?> aClass) {
            return new MojoLogAdapter(aClass);
        }

        @Override
        protected LogAdapter createLogger(String s) {
            return new MojoLogAdapter(s);
        }
    }

    /**
     * Reports every level as enabled and the level as ALL, so every message reaches logMojo, where
     * the Maven log decides what is shown.
     */
    class MojoLogAdapter implements LogAdapter {
        private String name;
        public MojoLogAdapter(Class<?> name) {
            this.name = name.getName();
        }
        public MojoLogAdapter(String name) {
            this.name = name;
        }
        @Override
        public boolean isDebugEnabled() {
            return true;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public void debug(Serializable serializable) {
            logMojo(LogLevel.DEBUG, serializable.toString(), null);
        }

        @Override
        public void info(CharSequence charSequence) {
            logMojo(LogLevel.INFO, charSequence, null);
        }

        @Override
        public void warn(Serializable serializable) {
            logMojo(LogLevel.WARN, serializable.toString(), null);
        }

        @Override
        public void error(Serializable serializable) {
            logMojo(LogLevel.ERROR, serializable.toString(), null);
        }

        @Override
        public void error(CharSequence charSequence, Throwable throwable) {
            logMojo(LogLevel.ERROR, charSequence, throwable);
        }

        @Override
        public void fatal(Object o) {
            logMojo(LogLevel.FATAL, o.toString(), null);
        }

        @Override
        public void fatal(CharSequence charSequence, Throwable throwable) {
            logMojo(LogLevel.FATAL, charSequence, throwable);
        }

        @Override
        public void setLogLevel(LogLevel logLevel) {
            // The level is fixed, so changing it is rejected.
            throw new UnsupportedOperationException();
        }

        @Override
        public LogLevel getLogLevel() {
            return LogLevel.ALL;
        }

        @Override
        public LogLevel getEffectiveLogLevel() {
            return LogLevel.ALL;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Iterator<?> getLogHandler() {
            // No separate handlers exist; output goes only through logMojo.
            return Collections.emptyIterator();
        }

        /**
         * Maps SNMP4J levels to Maven levels: info and warn from loggers whose names start with
         * "Velocity" or "Generator" are demoted to debug, errors and fatals are prefixed with the
         * logger name, and any other level goes to debug. For example, logger "X" logging error
         * "msg" produces "X|msg".
         */
        protected void logMojo(LogLevel level, CharSequence msg, Throwable t) {
            Log log = getLog();
            switch (level.getLevel()) {
                case LogLevel.LEVEL_INFO: case LogLevel.LEVEL_WARN: {
                    if (name.startsWith("Velocity") || name.startsWith("Generator")) {
                        log.debug(msg);
                    }
                    else {
                        if (level.equals(LogLevel.WARN)) {
                            log.warn(msg);
                        }
                        else {
                            log.info(msg);
                        }
                    }
                    break;
                }
                case LogLevel.LEVEL_ERROR: case LogLevel.LEVEL_FATAL:
                    if (t == null) {
                        log.error(name+"|"+msg);
                    }
                    else {
                        log.error(name+"|"+msg, t);
                    }
                    break;
                default: log.debug(msg);
            }
        }
    }
}
