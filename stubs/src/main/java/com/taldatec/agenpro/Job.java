/*
 * Stand-in for AgenPro's com.taldatec.agenpro.Job, written from its callers:
 * a code generation job of the project file.
 */
package com.taldatec.agenpro;

import com.taldatec.util.UserConfigFile;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * A template and the output file name it is rendered into.
 */
public class Job {

    private final File template;
    private final String output;
    private final File outputDirectory;

    private Job(File template, String output, File outputDirectory) {
        this.template = template;
        this.output = output;
        this.outputDirectory = outputDirectory;
    }

    /**
     * @return the template file.
     */
    public File getTemplate() {
        return template;
    }

    /**
     * @return the output file name, a Velocity template rendered per module.
     */
    public String getOutput() {
        return output;
    }

    /**
     * @return the directory the output file names are relative to.
     */
    public File getOutputDirectory() {
        return outputDirectory;
    }

    /**
     * @param config the configuration with the project loaded.
     * @param templatesRoot the directory the template paths are relative to.
     * @param outputDirectory the directory the output file names are relative to.
     * @return one job per <code>agenpro.job.template.N</code>.
     */
    public static Vector<Job> getJobs(UserConfigFile config, String templatesRoot,
                                      String outputDirectory) {
        Vector<Job> jobs = new Vector<>();
        Vector<String> templates = config.getArray("agenpro.job.template.");
        for (int i = 0; i < templates.size(); i++) {
            jobs.add(new Job(new File(templatesRoot, templates.get(i)),
                    config.get("agenpro.job.output." + i, ""), new File(outputDirectory)));
        }
        return jobs;
    }

    /**
     * The AgenPro 5 form of {@link #getJobs(UserConfigFile, String, String)}.
     * @param config the configuration with the project loaded.
     * @param templatesRoot the directory the template paths are relative to.
     * @param outputDirectory the directory the output file names are relative to.
     * @param flag an AgenPro argument the stand-in has no use for.
     * @return one job per <code>agenpro.job.template.N</code>.
     */
    public static List<Job> getJobs(UserConfigFile config, String templatesRoot,
                                    String outputDirectory, boolean flag) {
        return getJobs(config, templatesRoot, outputDirectory);
    }
}
