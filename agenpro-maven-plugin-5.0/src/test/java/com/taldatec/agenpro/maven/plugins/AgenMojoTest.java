/*
 * Tests the mojo's generate method against the example project, MIB directory and templates,
 * reached by a path relative to the working directory, writing into a temporary folder per test.
 * With both module lists null, every module of the MIB files gets a file; with only a repository
 * path, only EXAMPLE-MIB does. Velocity errors are counted per module and logged through the
 * mojo's log factory.
 */
package com.taldatec.agenpro.maven.plugins;

import com.taldatec.common.velocity.LogProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.log.LogFactory;

import static org.junit.Assert.*;

public class AgenMojoTest {

    private static final String EXAMPLE = "../example/src/main/";
    private static final File PROJECT = new File(EXAMPLE + "agenpro/agent.prj");
    /**
     * A directory as the only MIB entry; it yields EXAMPLE-MIB and EXAMPLE-EXT-MIB.
     */
    private static final File[] MIBS = { new File(EXAMPLE + "mib") };
    private static final String TEMPLATES = EXAMPLE + "agenpro/templates/";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final AgenMojo mojo = new AgenMojo();

    @Test
    public void generatesEveryModuleOfTheMibFiles() throws Exception {
        File out = temp.getRoot();
        // Null module lists: a file is written for every module of the MIB files.
        mojo.generate(PROJECT, MIBS, null, null, null, "org.test.agent", TEMPLATES, out.getPath());
        // The whole file is fixed: package and module lines, one line per object, then the agent
        // capabilities line.
        assertEquals("package org.test.agent;\n\nmodule EXAMPLE-MIB\n"
                        + "object exampleMIB 1.3.6.1.4.1.99999\n"
                        + "object exampleObjects 1.3.6.1.4.1.99999.1\n"
                        + "object exampleConformance 1.3.6.1.4.1.99999.2\n"
                        + "object exampleName 1.3.6.1.4.1.99999.1.1\n"
                        + "object exampleCounter 1.3.6.1.4.1.99999.1.2\n"
                        + "object exampleGroup 1.3.6.1.4.1.99999.2.1\n"
                        + "object exampleAgentCaps 1.3.6.1.4.1.99999.2.2\n"
                        + "agent capabilities exampleAgentCaps\n",
                read(out, "EXAMPLE-MIB.txt"));
        // The second module is written too, in the same package; only its beginning is checked.
        assertTrue(read(out, "EXAMPLE-EXT-MIB.txt").startsWith("package org.test.agent;\n\n"
                + "module EXAMPLE-EXT-MIB\nobject exampleExtMIB 1.3.6.1.4.1.99999.3\n"));
    }

    @Test
    public void generatesProjectModulesFromRepository() throws Exception {
        File out = temp.getRoot();
        // Only EXAMPLE-MIB is written, even though the directory also holds EXAMPLE-EXT-MIB.
        mojo.generate(PROJECT, new File[0], EXAMPLE + "mib", null, null, null, TEMPLATES,
                out.getPath());
        assertEquals(Arrays.asList("EXAMPLE-MIB.txt"), Arrays.asList(out.list()));
        // A null package name gives org.example.defaults.
        assertTrue(read(out, "EXAMPLE-MIB.txt").startsWith("package org.example.defaults;\n"));
    }

    @Test
    public void failsOnVelocityErrorsCountedPerModuleAndLogged() throws Exception {
        File project = temp.newFile("agent.prj");
        Files.write(project.toPath(),
                "agenpro.job.template.0=bad.vm\nagenpro.job.output.0=${module}.txt\n".getBytes());
        // An unterminated #if directive, so parsing fails once for each module.
        Files.write(temp.newFile("bad.vm").toPath(), "#if (".getBytes());
        List<String> log = new ArrayList<>();
        mojo.setLog(new SystemStreamLog() {
            public void info(CharSequence content) {
                log.add(content.toString());
            }

            public void error(CharSequence content) {
                log.add(content.toString());
            }
        });
        // The factory is installed before the Velocity logger is fetched, so the logger comes from
        // the mojo's factory and writes to the list above.
        LogFactory.setLogFactory(mojo.new MojoLogFactory());
        LogProxy.logger = LogFactory.getLogger("Velocity");
        try {
            mojo.generate(project, MIBS, null, null, null, null, temp.getRoot().getPath(),
                    temp.newFolder().getPath());
            fail("errors of the job");
        } catch (MojoExecutionException ex) {
            // Two errors, one for each module of MIBS.
            assertEquals("Code generation failed with 2 error(s)", ex.getMessage());
        }
        assertTrue(log.toString(), log.contains("Finished all jobs with 2 error(s), AgenPro terminated."));
        // One log line per failed module, prefixed with the logger name.
        assertEquals(log.toString(), 2,
                log.stream().filter(line -> line.startsWith("Velocity|Module ")).count());
    }

    /**
     * Decodes with the platform's default charset.
     */
    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }
}
