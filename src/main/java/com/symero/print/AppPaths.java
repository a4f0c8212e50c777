package com.symero.print;

import java.io.File;

/**
 * Rutas de la app, según cómo jpackage genera la instalación
 * (ejecutable {@code audreyprint.exe} en Windows).
 */
public final class AppPaths {

    private AppPaths() {
    }

    /**
     * Ruta al ejecutable nativo del lanzador: en jpackage se inyecta {@code jpackage.app-path}.
     * Si no se reconoce el lanzador (por ejemplo en desarrollo), devolvemos {@code null}.
     */
    public static File exe() {
        // The jpackage launcher sets this property, so it is checked before the process command.
        String ruta = System.getProperty("jpackage.app-path");
        if (ruta != null && !ruta.isBlank()) {
            return new File(ruta).getAbsoluteFile();
        }
        // Fallback: the command the OS reports for this process, matched on the launcher's file
        // name ignoring case. A plain java run returns null.
        String comando = ProcessHandle.current().info().command().orElse("");
        if (comando.toLowerCase().endsWith("audreyprint.exe")) {
            return new File(comando).getAbsoluteFile();
        }
        return null;
    }

    /** Carpeta que contiene el ejecutable (raíz de la instalación); cae a {@code user.dir} en desarrollo. */
    public static File base() {
        File exe = exe();
        if (exe != null && exe.getParentFile() != null) {
            return exe.getParentFile();
        }
        // When run outside the launcher, config and logs go under the JVM's working directory.
        return new File(System.getProperty("user.dir")).getAbsoluteFile();
    }

    /** Carpeta de logs, dentro de {@link #base()}. */
    public static File logs() {
        return new File(base(), "logs");
    }
}
