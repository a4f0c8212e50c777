/*
 * Keeps one process-wide configuration object that Jackson reads from and writes to a JSON file.
 * The static initializer picks the folder once: a config folder beside the installation when it
 * can be created or written, otherwise a hidden folder under the user's home. getConfig loads
 * lazily on first use, loadConfig falls back to the older home-folder file when the new file is
 * missing and writes a default file when neither exists. Callers change the fields of the returned
 * AppConfig directly and then call saveConfig to persist them.
 */
package com.symero.print;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

public class ConfigManager {
    /**
     * Set once in the static block; every later read and write of the file uses it.
     */
    private static String CONFIG_DIR;
    private static final String CONFIG_FILE;
    private static final String CONFIG_DIR_USUARIO = System.getProperty("user.home") + File.separator + ".audreyprint";
    
    static {
        // Resolvemos la ruta al iniciar la clase (antes de loadConfig)
        String dirPath = new File(AppPaths.base(), "config").getPath();
        // AppPaths.base is the executable's folder when packaged, else user.dir, so in development
        // the config folder lands in the working directory.
        File localDir = new File(dirPath);
        boolean canWriteLocal = false;
        try {
            if (!localDir.exists()) {
                // mkdirs returns false when the folder cannot be created, for example in a
                // read-only install folder, which sends the config to the home folder.
                canWriteLocal = localDir.mkdirs();
            } else {
                canWriteLocal = localDir.canWrite();
            }
        } catch (Exception e) {
            // A SecurityException from these checks also counts as not writable.
            canWriteLocal = false;
        }

        if (canWriteLocal) {
            CONFIG_DIR = dirPath;
        } else {
            CONFIG_DIR = CONFIG_DIR_USUARIO;
        }
        // Example: with a writable local folder the file is base/config/config.json; otherwise it
        // is home/.audreyprint/config.json.
        CONFIG_FILE = CONFIG_DIR + File.separator + "config.json";
    }
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Unknown JSON properties are skipped, so a file with extra fields still loads; fields absent
     * from the file keep the defaults below.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppConfig {
        public String theme = "dark"; // "light" or "dark"
        public String cajaPrinter = "";
        public String cocinaPrinter = "";
        public String barPrinter = "";
        public String token = "";
        public String sucursalId = "";
        public String backendUrl = "";
        public boolean autoStart = false;
        public int printServerPort = 9090;
        /**
         * Serialized as a JSON array and starts empty rather than null.
         */
        public String[] printers = new String[0];

        private static final String PROD_URL = "https://mainserver.vendor.example";

        // Resuelve la URL efectiva del backend: si la config guardada está vacía, cae al default.
        @JsonIgnore
        public String getEffectiveBackendUrl() {
            if (backendUrl == null || backendUrl.isBlank()) {
                return PROD_URL;
            }
            return backendUrl;
        }
    }

    /**
     * Null until the first getConfig or loadConfig; loadConfig replaces it with a new object, so a
     * reference taken earlier is no longer the one that saveConfig writes.
     */
    private static AppConfig currentConfig;

    public static AppConfig getConfig() {
        // Loads only on first access; later calls return the same object until loadConfig runs
        // again.
        if (currentConfig == null) {
            loadConfig();
        }
        return currentConfig;
    }

    public static void loadConfig() {
        File file = new File(CONFIG_FILE);
        // Migración suave: si aún no hay archivo nuevo, leer el anterior desde user.home
        File anterior = new File(CONFIG_DIR_USUARIO, "config.json");
        // The old file is read only when the new path has no file and the two paths differ; the
        // new file is not written until the next saveConfig, after which it wins on later starts.
        if (!file.exists() && anterior.exists() && !anterior.getAbsoluteFile().equals(file.getAbsoluteFile())) {
            file = anterior;
        }
        System.out.println("AudreyPrint: Intentando cargar configuración desde: " + file.getAbsolutePath());

        if (file.exists()) {
            try {
                currentConfig = mapper.readValue(file, AppConfig.class);
                System.out.println("AudreyPrint: Configuración cargada con éxito.");
            } catch (IOException e) {
                System.err.println("AudreyPrint: Error al parsear el archivo de configuración JSON.");
                e.printStackTrace();
                // A malformed file gives defaults in memory but is left on disk until the next
                // saveConfig overwrites it.
                currentConfig = new AppConfig();
            }
        } else {
            System.out.println("AudreyPrint: No se encontró archivo de configuración. Creando uno por defecto...");
            currentConfig = new AppConfig();
            // Writes the defaults at once so a file exists for later loads.
            saveConfig();
        }
    }

    public static void saveConfig() {
        // Nothing is written before the first load.
        if (currentConfig == null) return;

        File dir = new File(CONFIG_DIR);
        if (!dir.exists()) {
            // Recreates the folder if it was removed after startup; a failed mkdirs shows up as
            // the IOException below.
            dir.mkdirs();
        }

        File file = new File(CONFIG_FILE);
        System.out.println("AudreyPrint: Guardando configuración en: " + file.getAbsolutePath());
        try {
            // Overwrites the whole file with every public field of the current object.
            mapper.writeValue(file, currentConfig);
            System.out.println("AudreyPrint: Configuración guardada con éxito.");
        } catch (IOException e) {
            System.err.println("AudreyPrint: Error al escribir el archivo de configuración JSON.");
            e.printStackTrace();
        }
    }
}
