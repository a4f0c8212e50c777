/*
 * Starts the JavaFX desktop window from the main FXML layout and keeps the process running in the
 * background after that window is closed. start loads the layout and stylesheet, turns a close
 * request into a hide with a tray notice, and installs a tray icon whose click or menu brings the
 * window back. It then shows the window, starts PrintServer and asks AutoUpdater for updates. The
 * tray's exit item removes the icon and ends both the JavaFX runtime and the JVM, and stop shuts
 * PrintServer down when JavaFX stops.
 */
package com.symero.print;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class AudreyPrintApplication extends Application {

    /**
     * Stays null when the system tray is unsupported or its setup throws, so the close handler
     * checks it before showing the notice.
     */
    private TrayIcon trayIcon;

    @Override
    public void start(Stage stage) throws IOException {
        // Keep alive when last window is closed
        Platform.setImplicitExit(false);

        // The path is resolved relative to this class's package, so the layout must sit under the
        // same package path among the resources.
        FXMLLoader fxmlLoader = new FXMLLoader(AudreyPrintApplication.class.getResource("fxml/main.fxml"));
        Parent root = fxmlLoader.load();

        Scene scene = new Scene(root);
        stage.setResizable(false);
        stage.sizeToScene(); // Ajustar el tamaño exacto al contenido de la ventana

        // getResource returns null for a missing stylesheet, and toExternalForm on null throws, so
        // start cannot continue without css/style.css.
        scene.getStylesheets().add(getClass().getResource("css/style.css").toExternalForm());

        // Dark theme on first render
        scene.getRoot().getStyleClass().add("dark-theme");

        stage.setTitle("AudreyPrint");
        
        try {
            // new Image on a null stream throws, so a missing icon only reaches the catch and logs
            // a line.
            stage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("images/logo-dark.png")));
        } catch (Exception e) {
            System.err.println("Could not load app icon");
        }

        stage.setScene(scene);

        // Intercept close to hide instead of exit
        stage.setOnCloseRequest(event -> {
            // Hiding the stage with implicit exit turned off keeps the JavaFX runtime and the
            // print server alive while no window is visible.
            stage.hide();
            if (trayIcon != null) {
                trayIcon.displayMessage("AudreyPrint", "El servidor sigue ejecutándose en segundo plano.", TrayIcon.MessageType.INFO);
            }
            // Consuming the event cancels the default close; without it the stage would still
            // close after the hide.
            event.consume();
        });

        // Sets trayIcon, which the close handler above reads when the window is later closed.
        setupSystemTray(stage);

        stage.show();

        // Start Print Server in background
        PrintServer.startServer();
        
        // Check for updates on startup
        AutoUpdater.checkForUpdates();
    }

    private void setupSystemTray(Stage stage) {
        if (!SystemTray.isSupported()) {
            // Without tray support no icon is created and the close notice is skipped.
            return;
        }

        SystemTray tray = SystemTray.getSystemTray();
        URL imageLoc = getClass().getResource("images/logo-dark.png");

        try {
            // A missing image resource or an unreadable PNG lands in the catch below, leaving
            // trayIcon null.
            java.awt.Image image = ImageIO.read(imageLoc);
            // Resize explicitly to correctly fit on Taskbar
            image = image.getScaledInstance(16, 16, java.awt.Image.SCALE_SMOOTH);
            trayIcon = new TrayIcon(image, "AudreyPrint");
            trayIcon.setImageAutoSize(true);

            // Click tray: Show window
            trayIcon.addActionListener(e -> {
                // AWT listeners run on the AWT event thread, so the stage calls are handed to the
                // JavaFX thread with runLater.
                Platform.runLater(() -> {
                    stage.show();
                    stage.toFront();
                    // The window is brought back and updates are checked again through the
                    // overload that takes a false argument.
                    AutoUpdater.checkForUpdates(false);
                });
            });

            PopupMenu popup = new PopupMenu();

            MenuItem showItem = new MenuItem("Mostrar Configuración");
            showItem.addActionListener(e -> {
                Platform.runLater(() -> {
                    stage.show();
                    stage.toFront();
                    AutoUpdater.checkForUpdates(false);
                });
            });

            MenuItem exitItem = new MenuItem("Salir Completamente");
            exitItem.addActionListener(e -> {
                // The icon is removed from the tray first; System.exit then terminates the JVM.
                tray.remove(trayIcon);
                Platform.exit();
                System.exit(0);
            });

            popup.add(showItem);
            popup.addSeparator();
            popup.add(exitItem);

            trayIcon.setPopupMenu(popup);
            // The icon is added to the tray only once its menu is complete.
            tray.add(trayIcon);
        } catch (Exception e) {
            System.err.println("Could not setup system tray");
            e.printStackTrace();
        }
    }

    @Override
    public void stop() throws Exception {
        // Stops the print server before the JavaFX shutdown continues.
        PrintServer.stopServer();
        super.stop();
    }

    public static void main(String[] args) {
        launch();
    }
}
