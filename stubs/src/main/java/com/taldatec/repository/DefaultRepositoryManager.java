/*
 * Stand-in for AgenPro's com.taldatec.repository.DefaultRepositoryManager,
 * written from its callers: the MIB modules compiled without errors, with
 * their objects and imports. A repository on disk is a directory of MIB files.
 */
package com.taldatec.repository;

import com.snmp4j.smi.SmiCompiler;
import com.snmp4j.smi.util.MemRepositoryDriver;
import com.snmp4j.smibridge.SmiManagerBridge;
import com.taldatec.mib.MIBObject;
import com.taldatec.mib.MIBRepository;
import com.taldatec.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MIB modules by name.
 */
public class DefaultRepositoryManager {

    private final Map<String, MIBObject[]> objects = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> imports = new HashMap<>();

    /**
     * Compiles every MIB file of a repository directory into this manager.
     * @param directory a directory of MIB files.
     * @throws IOException if it is no directory.
     */
    public void open(File directory) throws IOException {
        if (!directory.isDirectory()) {
            throw new IOException("No MIB repository directory: " + directory);
        }
        MemRepositoryDriver driver = new MemRepositoryDriver();
        new SmiManagerBridge(this, new MIBRepository(), driver).compile(
                FileUtilities.getSubtree(directory).toArray(new File[0]), null,
                SmiCompiler.TargetMode.storeIntoRepositoryAndLoad,
                SmiCompiler.OverwriteMode.overwriteAlways, SmiCompiler.Strictness.standard);
    }

    /**
     * Stores a module, replacing one of the same name.
     * @param moduleName the module's name.
     * @param moduleObjects the objects it defines.
     * @param moduleImports the names it imports, each with the module it imports it from.
     */
    public void storeModule(String moduleName, List<MIBObject> moduleObjects,
                            Map<String, String> moduleImports) {
        objects.put(moduleName, moduleObjects.toArray(new MIBObject[0]));
        imports.put(moduleName, moduleImports);
    }

    /**
     * @return the names of the stored modules.
     */
    public String[] getModuleNames() {
        return objects.keySet().toArray(new String[0]);
    }

    /**
     * @param moduleName a stored module.
     * @return the objects the module defines.
     * @throws IOException for an unknown module.
     */
    public MIBObject[] getObjects(String moduleName) throws IOException {
        MIBObject[] moduleObjects = objects.get(moduleName);
        if (moduleObjects == null) {
            throw new IOException("Unknown MIB module: " + moduleName);
        }
        return moduleObjects;
    }

    /**
     * @param moduleName a stored module.
     * @return the objects that the module's IMPORTS name and another stored module defines.
     * @throws IOException for an unknown module.
     */
    public MIBObject[] getImportedObjects(String moduleName) throws IOException {
        getObjects(moduleName);
        List<MIBObject> imported = new ArrayList<>();
        for (Map.Entry<String, String> name : imports.get(moduleName).entrySet()) {
            for (MIBObject object : objects.getOrDefault(name.getValue(), new MIBObject[0])) {
                if (object.getName().equals(name.getKey())) {
                    imported.add(object);
                }
            }
        }
        return imported.toArray(new MIBObject[0]);
    }
}
