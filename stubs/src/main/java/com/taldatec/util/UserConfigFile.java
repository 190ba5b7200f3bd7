/*
 * Stand-in for AgenPro's com.taldatec.util.UserConfigFile, written from the
 * mojos' calls: a properties file held in memory.
 */
package com.taldatec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * A configuration file in properties format, held in memory.
 */
public class UserConfigFile extends Properties {

    private final boolean inUserHome;
    private File configFile;

    /**
     * Creates an empty configuration.
     * @param inUserHome if <code>true</code>, config names are resolved in the
     *                   user's home directory.
     */
    public UserConfigFile(boolean inUserHome) {
        this.inUserHome = inUserHome;
    }

    /**
     * Sets the file by its name, in the user's home directory if so configured.
     * @param name the file name.
     */
    public void setConfigName(String name) {
        configFile = inUserHome ? new File(System.getProperty("user.home"), name) : new File(name);
    }

    /**
     * Sets the file by its path.
     * @param path the file path.
     */
    public void setConfigFile(String path) {
        configFile = new File(path);
    }

    /**
     * @return the path of the configuration file.
     */
    public String getConfigFile() {
        return configFile.getPath();
    }

    /**
     * Reads the configuration file.
     * @param replace if <code>true</code>, the entries read replace those in memory.
     * @return <code>false</code> when the file is missing or unreadable.
     */
    public boolean read(boolean replace) {
        Properties read = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            read.load(in);
        } catch (IOException ex) {
            return false;
        }
        if (replace) {
            clear();
        }
        putAll(read);
        return true;
    }

    /**
     * Writes the configuration to its file.
     * @return <code>false</code> if it could not be written.
     */
    public boolean write() {
        try (OutputStream out = new FileOutputStream(configFile)) {
            store(out, null);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * @param key the key.
     * @param defaultValue returned if the key is missing.
     * @return the value of the key.
     */
    public String get(String key, String defaultValue) {
        return getProperty(key, defaultValue);
    }

    /**
     * @param key the key.
     * @param defaultValue returned if the key is missing.
     * @return the value of the key as boolean.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        return (value == null) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * @param prefix the key prefix.
     * @return the values of <code>prefix+0</code>, <code>prefix+1</code>, ... up to the
     * first missing one.
     */
    public Vector<String> getArray(String prefix) {
        Vector<String> values = new Vector<>();
        for (String value; (value = getProperty(prefix + values.size())) != null; ) {
            values.add(value);
        }
        return values;
    }

    /**
     * Stores the values under <code>prefix+0</code>, <code>prefix+1</code>, ... and
     * removes higher indices left over.
     * @param prefix the key prefix.
     * @param values the values.
     */
    public void putArray(String prefix, Vector<String> values) {
        for (int i = 0; i < values.size(); i++) {
            put(prefix + i, values.get(i));
        }
        for (int i = values.size(); containsKey(prefix + i); i++) {
            remove(prefix + i);
        }
    }
}
