package com.symero.print;

/**
 * Punto de entrada del programa. Una clase main que no extiende Application permite arrancar
 * JavaFX desde el classpath. Guarda el MainController que crea main.fxml.
 */
public class Launcher {

    private static volatile MainController mainController;

    public static void main(String[] args) {
        AudreyPrintApplication.main(args);
    }

    public static void setMainController(MainController controller) {
        mainController = controller;
    }

    public static MainController getMainController() {
        return mainController;
    }
}
