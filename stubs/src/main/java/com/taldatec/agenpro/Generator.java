/*
 * Stand-in for AgenPro's com.taldatec.agenpro.Generator, written from its
 * callers: renders a job's Velocity template once for each MIB module.
 */
package com.taldatec.agenpro;

import com.taldatec.common.velocity.Log4JProxy;
import com.taldatec.common.velocity.LogProxy;
import com.taldatec.mib.MIBAgentCaps;
import com.taldatec.mib.MIBRepository;
import com.taldatec.repository.DefaultRepositoryManager;
import com.taldatec.util.UserConfigFile;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.LogChute;

/**
 * Runs one code generation job.
 */
public class Generator {

    private final MIBRepository mibRepository;
    private final UserConfigFile config;
    private final List<?> moduleNames;
    private final Job job;
    private final MIBAgentCaps agentCaps;
    private final LogChute log;
    private int lastNumErrors;

    /**
     * The AgenPro 4 generator, Velocity logs through {@link Log4JProxy}.
     * @param jobIndex the job's index.
     * @param mibRepository the objects of the modules.
     * @param repositoryManager the MIB repository manager.
     * @param config the configuration with the project loaded.
     * @param moduleNames the modules to generate code for.
     * @param job the job.
     * @param progressMonitor an AgenPro argument the stand-in has no use for.
     * @param agentCaps the agent capabilities or <code>null</code>.
     */
    public Generator(int jobIndex, MIBRepository mibRepository,
                     DefaultRepositoryManager repositoryManager, UserConfigFile config,
                     List<?> moduleNames, Job job, Object progressMonitor,
                     MIBAgentCaps agentCaps) {
        this(mibRepository, config, moduleNames, job, agentCaps, new Log4JProxy());
    }

    /**
     * The AgenPro 5 generator, Velocity logs through {@link LogProxy}.
     * @param jobIndex the job's index.
     * @param mibRepository the objects of the modules.
     * @param repositoryManager the MIB repository manager.
     * @param config the configuration with the project loaded.
     * @param moduleNames the modules to generate code for.
     * @param job the job.
     * @param progressMonitor an AgenPro argument the stand-in has no use for.
     * @param agentCaps the agent capabilities or <code>null</code>.
     * @param formatters code formatters: the stand-in writes the code as rendered.
     */
    public Generator(int jobIndex, MIBRepository mibRepository,
                     DefaultRepositoryManager repositoryManager, UserConfigFile config,
                     List<?> moduleNames, Job job, Object progressMonitor,
                     MIBAgentCaps agentCaps, List<?> formatters) {
        this(mibRepository, config, moduleNames, job, agentCaps, new LogProxy());
    }

    private Generator(MIBRepository mibRepository, UserConfigFile config, List<?> moduleNames,
                      Job job, MIBAgentCaps agentCaps, LogChute log) {
        this.mibRepository = mibRepository;
        this.config = config;
        this.moduleNames = moduleNames;
        this.job = job;
        this.agentCaps = agentCaps;
        this.log = log;
    }

    /**
     * Renders the job's template for each module into the file that the
     * rendered output name gives. The context holds <code>module</code>,
     * <code>objects</code>, <code>agentCaps</code> and each template property.
     */
    public void run() {
        VelocityEngine engine = new VelocityEngine();
        engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM, log);
        engine.init();
        Vector<String> keys = config.getArray("agenpro.property.key.");
        Vector<String> values = config.getArray("agenpro.property.value.");
        lastNumErrors = 0;
        for (Object module : moduleNames) {
            VelocityContext context = new VelocityContext();
            for (int i = 0; i < Math.min(keys.size(), values.size()); i++) {
                context.put(keys.get(i), values.get(i));
            }
            context.put("module", module.toString());
            context.put("objects", mibRepository.getObjects().stream()
                    .filter(object -> module.equals(object.getModuleName()))
                    .collect(Collectors.toList()));
            context.put("agentCaps", agentCaps);
            try {
                String template = new String(Files.readAllBytes(job.getTemplate().toPath()),
                        StandardCharsets.UTF_8);
                StringWriter name = new StringWriter();
                engine.evaluate(context, name, "output", job.getOutput());
                StringWriter code = new StringWriter();
                engine.evaluate(context, code, job.getTemplate().getName(), template);
                File file = new File(job.getOutputDirectory(), name.toString());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), code.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | VelocityException ex) {
                engine.getLog().error("Module " + module + " of template " + job.getTemplate()
                        + " failed: " + ex.getMessage());
                lastNumErrors++;
            }
        }
    }

    /**
     * @return the number of modules whose template could not be read, parsed or written.
     */
    public int getLastNumErrors() {
        return lastNumErrors;
    }
}
