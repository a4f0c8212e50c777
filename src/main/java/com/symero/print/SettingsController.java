/*
 * Backs the settings window: initialize copies the shared ConfigManager config into a checkbox and
 * a port spinner, and handleSave writes the edited values back into the object returned by
 * getConfig and saves it. After that, it runs side effects only for values that changed: the
 * Windows Run registry entry for auto-start, and a server restart for the port. Cancel and save
 * both close the window, which is found through the checkbox's scene.
 */
package com.symero.print;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.stage.Stage;

public class SettingsController {
    @FXML
    private CheckBox autoStartCheckbox;

    @FXML
    private Spinner<Integer> portSpinner;

    @FXML
    private Label updateStatusLabel;

    @FXML
    public void initialize() {
        ConfigManager.AppConfig config = ConfigManager.getConfig();
        autoStartCheckbox.setSelected(config.autoStart);

        // Setup port spinner with range 1024 - 65535
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1024, 65535,
                config.printServerPort, 1);
        // The spinner steps by 1 within the valid port range, so the saved port can't go below
        // 1024.
        portSpinner.setValueFactory(valueFactory);
    }

    @FXML
    private void handleCheckUpdates() {
        if (updateStatusLabel != null) {
            updateStatusLabel.setText("Buscando...");
            // The pause runs on a background thread so the UI stays responsive. The label change
            // and the update check go back through runLater because they must run on the JavaFX
            // thread.
            new Thread(() -> {
                try { Thread.sleep(500); } catch (Exception ignored) {}
                Platform.runLater(() -> {
                    updateStatusLabel.setText("");
                    AutoUpdater.checkForUpdates(true);
                });
            }).start();
        } else {
            // The label is null when the loaded FXML has no element with that fx:id; the check
            // then starts at once.
            AutoUpdater.checkForUpdates(true);
        }
    }

    @FXML
    private void handleCancel() {
        closeStage();
    }

    @FXML
    private void handleSave() {
        ConfigManager.AppConfig config = ConfigManager.getConfig();

        // Old values are kept so side effects fire only on a real change; for example, 8080 saved
        // again as 8080 causes no restart.
        boolean oldAutoStart = config.autoStart;
        int oldPort = config.printServerPort;

        config.autoStart = autoStartCheckbox.isSelected();
        config.printServerPort = portSpinner.getValue();

        // Apply setup if autoStart changed
        if (oldAutoStart != config.autoStart) {
            updateWindowsAutoStart(config.autoStart);
        }

        ConfigManager.saveConfig();

        // Restart server if port changed
        if (oldPort != config.printServerPort) {
            PrintServer.stopServer();
            PrintServer.startServer();
        }

        // Refresh settings on Main UI if it's open
        try {
            MainController main = Launcher.getMainController();
            if (main != null) {
                main.reloadSettingsFromConfigObject();
            }
        } catch (Exception ignored) {
        }

        closeStage();
    }

    private void closeStage() {
        // This needs the checkbox to still be attached to a shown scene.
        Stage stage = (Stage) autoStartCheckbox.getScene().getWindow();
        stage.close();
    }

    private void updateWindowsAutoStart(boolean enable) {
        try {
            // If the process has no known command, the empty fallback takes the skip branch below.
            String exePath = ProcessHandle.current().info().command().orElse("");
            if (exePath.isEmpty() || !exePath.endsWith(".exe")) {
                // Not running as an exe, skip autostart registry
                System.out.println("Cannot setup autostart: not running as an exe (" + exePath + ")");
                return;
            }

            String cmd;
            if (enable) {
                // Add registry key
                cmd = "reg add HKCU\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run /v AudreyPrint /t REG_SZ /d \"\\\""
                        + exePath + "\\\"\" /f";
            } else {
                // Remove registry key
                cmd = "reg delete HKCU\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run /v AudreyPrint /f";
            }
            // The command runs through cmd.exe /c. The escaped quotes around exePath keep paths
            // with spaces intact in the registry value, and /f overwrites or deletes without
            // prompting.
            Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", cmd });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
