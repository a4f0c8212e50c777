/*
 * Backs the main JavaFX window: a connection status light, a theme switch, three printer choices,
 * a console and a print history table. initialize hands PrintServer three callbacks for online,
 * offline and print-received, fills the printer combos from the system print services, applies the
 * saved config and loads the history file. Printer changes are written to ConfigManager and
 * announced through PrintServer.broadcastConfigUpdate. Each history entry is shown at the top of
 * the table and appended to print_history.log under AppPaths.logs. Methods that may run off the
 * JavaFX thread hand their UI work to Platform.runLater.
 */
package com.symero.print;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class MainController {

    @FXML private VBox rootBox;
    @FXML private ImageView logoImage;
    @FXML private Circle statusCircle;
    @FXML private Label statusLabel;
    @FXML private Label companyLabel;
    @FXML private ToggleButton themeToggle;
    @FXML private Label headerVersionLabel;
    @FXML private Label footerVersionLabel;

    @FXML private ComboBox<String> cajaPrinterCombo;
    @FXML private ComboBox<String> cocinaPrinterCombo;
    @FXML private ComboBox<String> barPrinterCombo;
    @FXML private HBox configContainer;
    @FXML private Separator mainSeparator;

    @FXML private TextArea consoleArea;
    /**
     * Newest rows sit at index 0, both for live entries and for rows read back from the log file.
     */
    @FXML private TableView<PrintLogEntry> historyTable;
    @FXML private TableColumn<PrintLogEntry, String> colTime;
    @FXML private TableColumn<PrintLogEntry, String> colDoc;
    @FXML private TableColumn<PrintLogEntry, String> colPrinter;
    @FXML private TableColumn<PrintLogEntry, String> colStatus;

    // Set by setOnline/setOffline, so the print blink returns to the right state.
    private volatile boolean conectado;

    // Model class for history table
    public static class PrintLogEntry {
        /**
         * The getter names match the strings given to the PropertyValueFactory columns, time, doc,
         * printer and status; renaming a getter leaves its column empty.
         */
        private final String time;
        private final String doc;
        private final String printer;
        private final String status;

        public PrintLogEntry(String time, String doc, String printer, String status) {
            this.time = time;
            this.doc = doc;
            this.printer = printer;
            this.status = status;
        }

        public String getTime() { return time; }
        public String getDoc() { return doc; }
        public String getPrinter() { return printer; }
        public String getStatus() { return status; }
    }

    private void updateVersionLabels() {
        // The version text is fixed here in code and is written to both labels when present.
        String verText = "v4.2";
        if (headerVersionLabel != null) headerVersionLabel.setText(verText);
        if (footerVersionLabel != null) footerVersionLabel.setText(verText);
    }

    @FXML
    public void initialize() {
        Launcher.setMainController(this);
        // Init UI state
        setOffline(); // Start offline

        // Aplicar versión mostrada en la UI
        updateVersionLabels();

        // Setup callbacks from server
        PrintServer.setCallbacks(this::setOnline, this::setOffline, this::blinkStatus);

        // Init History Table
        colTime.setCellValueFactory(new PropertyValueFactory<>("time"));
        // Each PropertyValueFactory looks up the getter whose name matches its string on every
        // PrintLogEntry row.
        colDoc.setCellValueFactory(new PropertyValueFactory<>("doc"));
        colPrinter.setCellValueFactory(new PropertyValueFactory<>("printer"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));

        // Populate printers
        loadPrinters();
        
        // Apply saved settings, then make combos save and broadcast config on change
        reloadSettingsFromConfigObject();
        // The handlers are attached only after loadPrinters and reloadSettingsFromConfigObject, so
        // the setValue calls made during startup neither save nor broadcast.
        cajaPrinterCombo.setOnAction(e -> saveAndBroadcastPrinters());
        cocinaPrinterCombo.setOnAction(e -> saveAndBroadcastPrinters());
        barPrinterCombo.setOnAction(e -> saveAndBroadcastPrinters());

        logToConsole("AudreyPrint iniciado.");
        updateVersionLabels();
        AutoUpdater.checkForUpdates();
        // History loads last, after the columns are bound; it runs on the JavaFX thread, so it
        // adds rows to the table directly.
        loadHistoryFromLogFile();
    }

    /**
     * Placeholder first item in each combo; config stores an empty string for it, never this text.
     */
    public static final String NONE_OPTION = "- SELECCIONAR -";

    /**
     * Maps null, blank and any casing or padding of the placeholder to the placeholder itself.
     * Example: '  - seleccionar -  ' becomes NONE_OPTION, while 'Printer A' is returned unchanged.
     */
    private String getNormalizedValue(String val) {
        if (val == null || val.isBlank() || NONE_OPTION.equalsIgnoreCase(val.trim())) {
            return NONE_OPTION;
        }
        return val;
    }

    /**
     * Reverse of getNormalizedValue for saving: no value or the placeholder becomes an empty
     * string.
     */
    private String getPrinterConfigValue(ComboBox<String> combo) {
        String val = combo.getValue();
        if (val == null || val.isBlank() || NONE_OPTION.equalsIgnoreCase(val.trim())) {
            return "";
        }
        return val;
    }

    public void reloadSettingsFromConfigObject() {
        // Apply theme on load
        ConfigManager.AppConfig config = ConfigManager.getConfig();
        // Any theme value other than 'light', including null or an unknown word, shows the dark
        // theme.
        if ("light".equals(config.theme)) {
            // A selected toggle means dark, the same reading toggleTheme uses; setSelected fires
            // no action, so this neither calls toggleTheme nor saves.
            themeToggle.setSelected(false);
            themeToggle.setText("Modo Claro");
            setTheme("light-theme");
        } else {
            themeToggle.setSelected(true);
            themeToggle.setText("Modo Oscuro");
            setTheme("dark-theme");
        }

        // Set printers. The three values are read first: each setValue may fire the combo's save
        // handler, which writes all three combos back to config.
        String caja = getNormalizedValue(config.cajaPrinter);
        String cocina = getNormalizedValue(config.cocinaPrinter);
        String bar = getNormalizedValue(config.barPrinter);
        // A saved name that is not among the combo's items still becomes its value; only
        // loadPrinters replaces missing names with the placeholder.
        cajaPrinterCombo.setValue(caja);
        cocinaPrinterCombo.setValue(cocina);
        barPrinterCombo.setValue(bar);
    }

    @FXML
    private void loadPrinters() {
        List<String> printers = new ArrayList<>();
        printers.add(NONE_OPTION);
        
        // Null flavor and null attributes ask for every print service the JVM can see.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        for (PrintService printer : printServices) {
            printers.add(printer.getName());
        }

        // The current selections are read before setAll, because replacing the items can clear or
        // change a combo's value.
        String caja = getNormalizedValue(cajaPrinterCombo.getValue());
        String cocina = getNormalizedValue(cocinaPrinterCombo.getValue());
        String bar = getNormalizedValue(barPrinterCombo.getValue());

        cajaPrinterCombo.getItems().setAll(printers);
        cocinaPrinterCombo.getItems().setAll(printers);
        barPrinterCombo.getItems().setAll(printers);

        // Restore previous selection if still available, otherwise NONE_OPTION
        cajaPrinterCombo.setValue(printers.contains(caja) ? caja : NONE_OPTION);
        cocinaPrinterCombo.setValue(printers.contains(cocina) ? cocina : NONE_OPTION);
        barPrinterCombo.setValue(printers.contains(bar) ? bar : NONE_OPTION);

        // Minus one leaves the placeholder out of the count: with two installed printers the list
        // holds 3 items and the log says 2.
        logToConsole("Impresoras disponibles recargadas: " + (printers.size() - 1) + " encontradas.");
    }

    @FXML
    private void toggleTheme() {
        // The toggle has already flipped when this runs, so isSelected is the new state.
        if (themeToggle.isSelected()) {
            themeToggle.setText("Modo Oscuro");
            setTheme("dark-theme");
            ConfigManager.getConfig().theme = "dark";
        } else {
            themeToggle.setText("Modo Claro");
            setTheme("light-theme");
            ConfigManager.getConfig().theme = "light";
        }
        // Only the theme changed, but saveConfig writes the whole config object.
        ConfigManager.saveConfig();
    }

    private void setTheme(String themeClass) {
        // During initialize the root is not yet in a Scene, so the class is applied later through
        // runLater. That deferred run comes after start has added dark-theme to the root, so it
        // removes that class and applies the saved theme.
        if (rootBox.getScene() != null) {
            rootBox.getScene().getRoot().getStyleClass().removeAll("dark-theme", "light-theme");
            rootBox.getScene().getRoot().getStyleClass().add(themeClass);
        } else {
            // Delay if scene isn't available yet
            Platform.runLater(() -> {
                if (rootBox.getScene() != null) {
                    rootBox.getScene().getRoot().getStyleClass().removeAll("dark-theme", "light-theme");
                    rootBox.getScene().getRoot().getStyleClass().add(themeClass);
                }
            });
        }
        
        // dark-theme shows the dark logo; any other class shows the light one.
        String logoPath = "dark-theme".equals(themeClass) ? "images/logo-dark.png" : "images/logo-light.png";
        try (java.io.InputStream logo = getClass().getResourceAsStream(logoPath)) {
            // Any failure loading the logo is ignored and the previous image stays.
            logoImage.setImage(new javafx.scene.image.Image(logo));
        } catch (Exception e) {}
    }

    private void saveAndBroadcastPrinters() {
        // All three combos are read on every change, whichever one fired, and the three config
        // fields are replaced together before saving.
        ConfigManager.AppConfig config = ConfigManager.getConfig();
        config.cajaPrinter = getPrinterConfigValue(cajaPrinterCombo);
        config.cocinaPrinter = getPrinterConfigValue(cocinaPrinterCombo);
        config.barPrinter = getPrinterConfigValue(barPrinterCombo);
        ConfigManager.saveConfig();
        
        // Avisar del cambio de configuración
        PrintServer.broadcastConfigUpdate();
    }

    @FXML
    private void savePrintersOnly() {
        saveAndBroadcastPrinters();
        logToConsole("Impresoras guardadas localmente.");
        statusLabel.setText("Impresoras guardadas.");
        
        // Timer to revert text after 2 seconds
        new Thread(() -> {
            try { Thread.sleep(2000); } catch(Exception e){}
            Platform.runLater(() -> {
                // The text is chosen from the circle's colour: green gives the connected text, red
                // or the yellow blink gives the waiting text.
                if (statusCircle.getFill().equals(Color.GREEN)) {
                    statusLabel.setText("Conectado a Audrey Cliente");
                } else {
                    statusLabel.setText("Esperando conexión...");
                }
            });
        }).start();
    }

    @FXML
    private void openSettingsModal() {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("fxml/settings.fxml"));
            javafx.scene.Parent root = loader.load();

            javafx.stage.Stage modalStage = new javafx.stage.Stage();
            modalStage.setTitle("Configuración");
            // WINDOW_MODAL blocks input only to the owner window, and showAndWait returns when the
            // settings window closes.
            modalStage.initModality(javafx.stage.Modality.WINDOW_MODAL);
            modalStage.initOwner(rootBox.getScene().getWindow());

            try {
                modalStage.getIcons().add(new javafx.scene.image.Image(getClass().getResourceAsStream("images/logo-dark.png")));
            } catch (Exception e) {}

            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            scene.getStylesheets().add(getClass().getResource("css/style.css").toExternalForm());

            // The modal copies the main window's theme once when opened; switching theme later
            // does not change an open modal.
            if (rootBox.getScene().getRoot().getStyleClass().contains("dark-theme")) {
                scene.getRoot().getStyleClass().add("dark-theme");
            } else {
                scene.getRoot().getStyleClass().add("light-theme");
            }

            modalStage.setScene(scene);
            modalStage.setResizable(false);
            
            // Center over main window
            modalStage.setOnShown(e -> {
                javafx.stage.Window owner = rootBox.getScene().getWindow();
                modalStage.setX(owner.getX() + owner.getWidth() / 2 - modalStage.getWidth() / 2);
                modalStage.setY(owner.getY() + owner.getHeight() / 2 - modalStage.getHeight() / 2);
            });

            modalStage.showAndWait();
        } catch (IOException e) {
            e.printStackTrace();
            logToConsole("Error al abrir modal de configuración: " + e.getMessage());
        }
    }

    public void logToConsole(String message) {
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String line = "[" + timestamp + "] " + message;
        // Callable from any thread: the append is queued on the JavaFX thread while stdout gets
        // the line immediately.
        Platform.runLater(() -> {
            if (consoleArea != null) {
                consoleArea.appendText(line + "\n");
            }
        });
        System.out.println(line);
    }

    public void addHistoryEntry(String doc, String printer, String status) {
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        PrintLogEntry entry = new PrintLogEntry(timestamp, doc, printer, status);
        Platform.runLater(() -> {
            if (historyTable != null) {
                historyTable.getItems().add(0, entry); // add to top
            }
        });

        // Written from the caller's thread straight away. The line uses ' | ' separators that
        // loadHistoryFromLogFile splits back into time, doc, printer and status.
        writeLogToFile(timestamp + " | " + doc + " | " + printer + " | " + status);
    }

    @FXML
    private void clearConsole() {
        if (consoleArea != null) consoleArea.clear();
    }

    @FXML
    private void clearHistory() {
        if (historyTable != null) {
            historyTable.getItems().clear();
        }
        try {
            File logFile = new File(AppPaths.logs(), "print_history.log");
            if (logFile.exists()) {
                // With the file gone the next start shows an empty history; writeLogToFile creates
                // it again on the next entry.
                logFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logToConsole("Historial de impresión limpiado.");
    }

    private void writeLogToFile(String line) {
        try {
            File logDir = AppPaths.logs();
            // The folder is recreated whenever it is missing, so removing logs between prints does
            // not stop logging.
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            File logFile = new File(logDir, "print_history.log");
            // CREATE with APPEND makes the first write create the file and later writes add to its
            // end.
            Files.writeString(logFile.toPath(), line + System.lineSeparator(), 
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadHistoryFromLogFile() {
        try {
            File logFile = new File(AppPaths.logs(), "print_history.log");
            if (!logFile.exists()) {
                return;
            }
            List<String> lines = Files.readAllLines(logFile.toPath());
            // Load last 100 entries
            int start = Math.max(0, lines.size() - 100);
            for (int i = start; i < lines.size(); i++) {
                String line = lines.get(i);
                // The pattern also takes the spaces around each bar, so 'a | b' splits into 'a'
                // and 'b'.
                String[] parts = line.split("\\s*\\|\\s*");
                // Lines with fewer than four fields are skipped; fields after the fourth are
                // ignored.
                if (parts.length >= 4) {
                    PrintLogEntry entry = new PrintLogEntry(parts[0], parts[1], parts[2], parts[3]);
                    // Each row goes on top, so the newest is first, as with new entries.
                    historyTable.getItems().add(0, entry);
                }
            }
        } catch (Exception e) {
            System.err.println("Error loading history: " + e.getMessage());
        }
    }

    private void setOnline() {
        // The flag is set before the UI update is queued, so a blink that ends later reads the
        // latest state.
        conectado = true;
        Platform.runLater(() -> {
            statusCircle.setFill(Color.GREEN);
            statusLabel.setText("Conectado a Audrey Cliente");
        });
    }

    private void setOffline() {
        conectado = false;
        Platform.runLater(() -> {
            statusCircle.setFill(Color.RED);
            statusLabel.setText("Esperando conexión...");
        });
    }

    /**
     * Yellow for one second, then back to the connection state at that moment.
     */
    private void blinkStatus() {
        // Colour and text change inside runLater, so server threads can call this directly.
        Platform.runLater(() -> {
            statusCircle.setFill(Color.YELLOW);
            statusLabel.setText("Impresión recibida...");
            
            // Revert to the connection state after 1 second
            new Thread(() -> {
                try { Thread.sleep(1000); } catch (InterruptedException e) {}
                Platform.runLater(() -> {
                    // conectado is read when the second ends, not when the blink began: a
                    // disconnect during the blink ends on red.
                    statusCircle.setFill(conectado ? Color.GREEN : Color.RED);
                    statusLabel.setText(conectado ? "Conectado a Audrey Cliente" : "Esperando conexión...");
                });
            }).start();
        });
    }
}
