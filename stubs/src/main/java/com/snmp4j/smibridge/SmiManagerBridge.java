/*
 * Stand-in for SNMP4J-SMI-PRO's com.snmp4j.smibridge.SmiManagerBridge, written
 * from its callers. A plain reading of SMI text, not a full MIB compiler: it
 * finds the modules, their IMPORTS and the OIDs of their objects.
 */
package com.snmp4j.smibridge;

import com.snmp4j.smi.CompilationMonitor;
import com.snmp4j.smi.CompilationResult;
import com.snmp4j.smi.SmiCompiler;
import com.snmp4j.smi.util.MemRepositoryDriver;
import com.taldatec.mib.MIBAgentCaps;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBRepository;
import com.taldatec.mib.ObjectID;
import com.taldatec.repository.DefaultRepositoryManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles MIB files into a {@link DefaultRepositoryManager}.
 */
public class SmiManagerBridge {

    private static final Pattern TEXT_OR_COMMENT = Pattern.compile("\"[^\"]*\"|--[^\n]*");
    private static final Pattern MODULE = Pattern.compile(
            "(?<![\\w-])([A-Z][\\w-]*)\\s+DEFINITIONS\\s*::=\\s*BEGIN(.*?)(?<![\\w-])END(?![\\w-])",
            Pattern.DOTALL);
    private static final Pattern IMPORTS = Pattern.compile("(?<![\\w-])IMPORTS(.*?);", Pattern.DOTALL);
    private static final Pattern FROM = Pattern.compile("(.*?)(?<![\\w-])FROM\\s+([A-Za-z][\\w-]*)",
            Pattern.DOTALL);
    private static final Pattern DEFINITION = Pattern.compile(
            "(?<![\\w-])([a-z][\\w-]*)\\s+(?:OBJECT\\s+IDENTIFIER\\s*|(OBJECT-TYPE|MODULE-IDENTITY|"
                    + "OBJECT-IDENTITY|NOTIFICATION-TYPE|OBJECT-GROUP|NOTIFICATION-GROUP|"
                    + "MODULE-COMPLIANCE|AGENT-CAPABILITIES)(?![\\w-]).*?)::=\\s*\\{([^}]*)}",
            Pattern.DOTALL);
    private static final Map<String, String> ROOTS = Map.ofEntries(
            Map.entry("iso", "1"), Map.entry("org", "1.3"), Map.entry("dod", "1.3.6"),
            Map.entry("internet", "1.3.6.1"), Map.entry("mgmt", "1.3.6.1.2"),
            Map.entry("mib-2", "1.3.6.1.2.1"), Map.entry("experimental", "1.3.6.1.3"),
            Map.entry("private", "1.3.6.1.4"), Map.entry("enterprises", "1.3.6.1.4.1"),
            Map.entry("snmpV2", "1.3.6.1.6"), Map.entry("snmpModules", "1.3.6.1.6.3"));

    private final DefaultRepositoryManager repositoryManager;
    private MemRepositoryDriver repositoryDriver;

    /**
     * @param repositoryManager receives the objects and imports of the modules compiled.
     * @param mibRepository not filled by the stand-in: the mojos load it from the
     *                      repository manager.
     * @param repositoryDriver receives the names of the modules compiled.
     */
    public SmiManagerBridge(DefaultRepositoryManager repositoryManager, MIBRepository mibRepository,
                            MemRepositoryDriver repositoryDriver) {
        this.repositoryManager = repositoryManager;
        this.repositoryDriver = repositoryDriver;
    }

    public void setRepositoryDriver(MemRepositoryDriver repositoryDriver) {
        this.repositoryDriver = repositoryDriver;
    }

    /**
     * Compiles MIB files. Each module without errors is stored, its name in the
     * repository driver and its objects and imports in the repository manager.
     * @param files the MIB files.
     * @param monitor receives the progress, may be <code>null</code>.
     * @param targetMode only {@link SmiCompiler.TargetMode#storeIntoRepositoryAndLoad}.
     * @param overwriteMode only {@link SmiCompiler.OverwriteMode#overwriteAlways}.
     * @param strictness only {@link SmiCompiler.Strictness#standard}.
     * @return one result per file.
     */
    public List<CompilationResult> compile(File[] files, CompilationMonitor monitor,
                                           SmiCompiler.TargetMode targetMode,
                                           SmiCompiler.OverwriteMode overwriteMode,
                                           SmiCompiler.Strictness strictness) {
        List<CompilationResult> results = new ArrayList<>();
        List<Module> modules = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (monitor != null) {
                monitor.loadingProgress(files[i].getName(), i + 1, files.length);
            }
            CompilationResult result = new CompilationResult(files[i].getPath());
            results.add(result);
            int found = modules.size();
            try {
                read(new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.ISO_8859_1),
                        result, modules);
            } catch (IOException ex) {
                result.getErrors().add("Cannot read file: " + ex.getMessage());
            }
            if (modules.size() == found) {
                result.getErrors().add("No MIB module found");
            }
        }
        Map<String, String> known = new HashMap<>(ROOTS);
        for (String moduleName : repositoryManager.getModuleNames()) {
            try {
                for (MIBObject object : repositoryManager.getObjects(moduleName)) {
                    known.put(object.getName(), object.getOid().toString());
                }
            } catch (IOException ex) {
                // listed modules are known
            }
        }
        for (int i = 0; i < modules.size(); i++) {
            Module module = modules.get(i);
            if (monitor != null) {
                monitor.compilationProgress(module.name, i + 1, modules.size());
            }
            List<MIBObject> objects = new ArrayList<>();
            for (String name : module.values.keySet()) {
                String oid = resolve(module, name, modules, known);
                if (oid == null) {
                    module.result.getErrors().add("Object '" + name + "' of module " + module.name
                            + ": parent '" + module.values.get(name)[0] + "' resolves nowhere");
                } else if (module.agentCaps.contains(name)) {
                    objects.add(new MIBAgentCaps(name, module.name, new ObjectID(oid)));
                } else {
                    objects.add(new MIBObject(name, module.name, new ObjectID(oid)));
                }
            }
            if (objects.size() == module.values.size()) {
                repositoryDriver.storeModule(module.name);
                repositoryManager.storeModule(module.name, objects, module.imports);
            }
        }
        return results;
    }

    private static void read(String text, CompilationResult result, List<Module> modules) {
        String clean = TEXT_OR_COMMENT.matcher(text)
                .replaceAll(m -> m.group().startsWith("\"") ? "\"\"" : "");
        Matcher moduleMatcher = MODULE.matcher(clean);
        while (moduleMatcher.find()) {
            Module module = new Module(moduleMatcher.group(1), result);
            String body = moduleMatcher.group(2);
            Matcher imports = IMPORTS.matcher(body);
            if (imports.find()) {
                Matcher from = FROM.matcher(imports.group(1));
                while (from.find()) {
                    for (String name : from.group(1).trim().split("[\\s,]+")) {
                        module.imports.put(name, from.group(2));
                    }
                }
                body = body.substring(imports.end());
            }
            Matcher definition = DEFINITION.matcher(body);
            while (definition.find()) {
                module.values.put(definition.group(1), definition.group(3).trim().split("\\s+"));
                if ("AGENT-CAPABILITIES".equals(definition.group(2))) {
                    module.agentCaps.add(definition.group(1));
                }
            }
            modules.add(module);
        }
    }

    private static String resolve(Module module, String name, List<Module> modules,
                                  Map<String, String> known) {
        String[] value = module.values.get(name);
        String parent = oidOf(module, value[0], modules, known);
        if (parent == null) {
            return null;
        }
        StringBuilder oid = new StringBuilder(parent);
        for (int i = 1; i < value.length; i++) {
            oid.append('.').append(value[i].replaceAll(".*\\((\\d+)\\)", "$1"));
        }
        return oid.toString();
    }

    private static String oidOf(Module module, String name, List<Module> modules,
                                Map<String, String> known) {
        if (module.values.containsKey(name)) {
            return resolve(module, name, modules, known);
        }
        for (Module other : modules) {
            if (other.values.containsKey(name)) {
                return resolve(other, name, modules, known);
            }
        }
        return known.get(name);
    }

    /**
     * A module as read: its imports and the values <code>{ parent n ... }</code>
     * of its objects.
     */
    private static class Module {
        final String name;
        final CompilationResult result;
        final Map<String, String> imports = new LinkedHashMap<>();
        final Map<String, String[]> values = new LinkedHashMap<>();
        final Set<String> agentCaps = new HashSet<>();

        Module(String name, CompilationResult result) {
            this.name = name;
            this.result = result;
        }
    }
}
