/*
 * Tests the mojo's file-set selection and its generate method against the example project file,
 * MIB directory and templates. These are reached by a path relative to the working directory, so
 * the tests need the example tree one level above it. Each test writes into its own temporary
 * folder, so a listing of that folder shows only what generate produced. As these calls use
 * generate, the third argument is a repository path, the fourth names modules to leave out, the
 * fifth names the only modules to generate, and a null package name gives the package
 * org.example.defaults. The tests also check how parse, repository and template errors are
 * reported and logged.
 */
package com.dorretia.agenpro.maven.plugins;

import com.taldatec.common.velocity.Log4JProxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.maven.model.FileSet;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class AgenMojoTest {

    private static final String EXAMPLE = "../example/src/main/";
    private static final File PROJECT = new File(EXAMPLE + "agenpro/agent.prj");
    /**
     * A directory as the only MIB entry; the outputs show it yields EXAMPLE-MIB and
     * EXAMPLE-EXT-MIB.
     */
    private static final File[] MIBS = { new File(EXAMPLE + "mib") };
    private static final String TEMPLATES = EXAMPLE + "agenpro/templates/";

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final AgenMojo mojo = new AgenMojo();

    @Test
    public void toFileListSelectsByIncludesAndExcludes() throws IOException {
        // Matches setDirectory("mibs") below, which toFileList resolves against the temporary
        // root.
        File dir = temp.newFolder("mibs");
        for (String name : new String[] { "A-MIB.txt", "B-MIB.txt", "notes.md" }) {
            new File(dir, name).createNewFile();
        }
        FileSet fileSet = new FileSet();
        fileSet.setDirectory("mibs");
        // With no includes or excludes every file is selected, the non-MIB notes.md too.
        assertEquals(3, mojo.toFileList(temp.getRoot(), fileSet).size());
        // Include *.txt keeps A-MIB.txt and B-MIB.txt, then exclude B* drops B-MIB.txt, leaving
        // only A-MIB.txt as a File under dir.
        fileSet.addInclude("*.txt");
        fileSet.addExclude("B*");
        assertEquals(Collections.singletonList(new File(dir, "A-MIB.txt")),
                mojo.toFileList(temp.getRoot(), fileSet));
    }

    @Test
    public void generatesOneFilePerRemainingModule() throws Exception {
        File out = temp.getRoot();
        // EXAMPLE-EXT-MIB is passed as a module to leave out, so only EXAMPLE-MIB gets a file, in
        // the package given here.
        mojo.generate(PROJECT, MIBS, null, Arrays.asList("EXAMPLE-EXT-MIB"), null,
                "org.test.agent", TEMPLATES, out.getPath());
        // The example project's job names each file after its module plus .txt.
        assertEquals(Arrays.asList("EXAMPLE-MIB.txt"), Arrays.asList(out.list()));
        String code = read(out, "EXAMPLE-MIB.txt");
        assertTrue(code, code.startsWith("package org.test.agent;\n\nmodule EXAMPLE-MIB\n"));
        assertTrue(code, code.contains("object exampleName 1.3.6.1.4.1.99999.1.1\n"
                + "object exampleCounter 1.3.6.1.4.1.99999.1.2\n"));
        assertTrue(code, code.endsWith("agent capabilities exampleAgentCaps\n"));

        // Deleted so that the next listing shows only what the second run writes.
        new File(out, "EXAMPLE-MIB.txt").delete();
        // EXAMPLE-EXT-MIB is now the only module to generate; the null package name gives
        // org.example.defaults.
        mojo.generate(PROJECT, MIBS, null, null, Arrays.asList("EXAMPLE-EXT-MIB"), null,
                TEMPLATES, out.getPath());
        assertEquals(Arrays.asList("EXAMPLE-EXT-MIB.txt"), Arrays.asList(out.list()));
        // The whole file is compared, so the file has no agent capabilities line.
        assertEquals("package org.example.defaults;\n\nmodule EXAMPLE-EXT-MIB\n"
                        + "object exampleExtMIB 1.3.6.1.4.1.99999.3\n"
                        + "object exampleLevel 1.3.6.1.4.1.99999.3.1\n",
                read(out, "EXAMPLE-EXT-MIB.txt"));
    }

    @Test
    public void generatesProjectModulesFromRepository() throws Exception {
        File out = temp.getRoot();
        // With no MIB files and a repository directory, only EXAMPLE-MIB is written although the
        // directory also holds EXAMPLE-EXT-MIB.
        mojo.generate(PROJECT, new File[0], EXAMPLE + "mib", null, null, null, TEMPLATES,
                out.getPath());
        assertEquals(Arrays.asList("EXAMPLE-MIB.txt"), Arrays.asList(out.list()));
        assertTrue(read(out, "EXAMPLE-MIB.txt").contains("object exampleCounter 1.3.6.1.4.1.99999.1.2\n"));
    }

    @Test
    public void failsWithoutUsableMibs() throws Exception {
        File broken = temp.newFile("BROKEN-MIB.txt");
        // The parent nowhere is defined by no module and no well-known root, so the object's OID
        // cannot be resolved.
        Files.write(broken.toPath(), ("BROKEN-MIB DEFINITIONS ::= BEGIN\n"
                + "brokenObject OBJECT IDENTIFIER ::= { nowhere 1 }\nEND\n").getBytes());
        String out = temp.newFolder().getPath();
        try {
            mojo.generate(PROJECT, new File[] { broken }, null, null, null, null, TEMPLATES, out);
            fail("unresolved parent");
        } catch (MojoExecutionException ex) {
            assertTrue(ex.getMessage().startsWith("SMI parse error(s)"));
        }
        try {
            // The same file given as repository path is a plain file, not a directory, and cannot
            // be opened.
            mojo.generate(PROJECT, new File[0], broken.getPath(), null, null, null, TEMPLATES, out);
            fail("repository that is no directory");
        } catch (MojoExecutionException ex) {
            assertTrue(ex.getMessage().startsWith("Could not open MIB repository"));
        }
        try {
            // Having neither MIB files nor a repository fails with a RuntimeException, not a
            // MojoExecutionException.
            mojo.generate(PROJECT, new File[0], null, null, null, null, TEMPLATES, out);
            fail("neither MIB files nor repository");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage().startsWith("At least MIB files or MIB repository path"));
        }
    }

    @Test
    public void failsOnVelocityErrorsCountedPerModuleAndLogged() throws Exception {
        File project = temp.newFile("agent.prj");
        // One job: template bad.vm, with the output name ${module}.txt rendered for each module.
        Files.write(project.toPath(),
                "agenpro.job.template.0=bad.vm\nagenpro.job.output.0=${module}.txt\n".getBytes());
        // An unterminated #if directive, so the template fails to parse for every module.
        Files.write(temp.newFile("bad.vm").toPath(), "#if (".getBytes());
        List<String> log = new ArrayList<>();
        // Collects info and error messages so that the summary and the per-module lines can be
        // checked.
        mojo.setLog(new SystemStreamLog() {
            public void info(CharSequence content) {
                log.add(content.toString());
            }

            public void error(CharSequence content) {
                log.add(content.toString());
            }
        });
        // Velocity's messages go to a Log4J logger named Velocity, whose appender forwards them to
        // the mojo's log.
        Log4JProxy.logger = Logger.getLogger("Velocity");
        BasicConfigurator.configure(mojo.new MojoAppender());
        try {
            mojo.generate(project, MIBS, null, null, null, null, temp.getRoot().getPath(),
                    temp.newFolder().getPath());
            fail("errors of the job");
        } catch (MojoExecutionException ex) {
            // Two errors, one for each of the two modules in MIBS.
            assertEquals("Code generation failed with 2 error(s)", ex.getMessage());
        }
        assertTrue(log.toString(), log.contains("Finished all jobs with 2 error(s), AgenPro terminated."));
        // Exactly one log line per failed module, prefixed with the logger name.
        assertEquals(log.toString(), 2,
                log.stream().filter(line -> line.startsWith("Velocity|Module ")).count());
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }
}
