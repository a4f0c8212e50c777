/*
 * Shows a modal window with the first page of a PDF as an image, plus close and print buttons. The
 * call blocks until the window closes, and the print button closes the window before it runs the
 * given callback.
 */
package com.symero.print;

import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PreviewDialog {

    public static void showPreview(byte[] pdfBytes, Runnable onPrint) {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle("Vista Previa del Ticket");

        ImageView imageView = new ImageView();
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(400);

        // Only page 0 is rendered. At 300 DPI a page 72 points wide becomes 300 pixels wide, and
        // the view scales it to a 400 pixel width while keeping its ratio.
        try (PDDocument document = Loader.loadPDF(pdfBytes)) {
            PDFRenderer renderer = new PDFRenderer(document);
            BufferedImage bim = renderer.renderImageWithDPI(0, 300); // 300 DPI para calidad
            Image fxImage = SwingFXUtils.toFXImage(bim, null);
            imageView.setImage(fxImage);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error al renderizar la vista previa del PDF");
        }

        ScrollPane scrollPane = new ScrollPane(imageView);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-padding: 10;");
        scrollPane.setPrefViewportHeight(500);

        Button printBtn = new Button("Imprimir");
        printBtn.getStyleClass().add("primary-button");
        // A null onPrint makes this button act like Cerrar.
        printBtn.setOnAction(e -> {
            stage.close();
            if (onPrint != null)
                onPrint.run();
        });

        Button closeBtn = new Button("Cerrar");
        closeBtn.getStyleClass().add("secondary-button");
        closeBtn.setOnAction(e -> stage.close());

        HBox buttonBox = new HBox(10, closeBtn, printBtn);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPadding(new Insets(15));

        VBox root = new VBox(scrollPane, buttonBox);
        root.getStyleClass().add("dark-theme");
        root.setStyle("-fx-background-color: #1a1e27;");

        Scene scene = new Scene(root, 450, 600);
        // The relative name resolves against this class's package, so the stylesheet is looked up
        // beside PreviewDialog on the classpath.
        scene.getStylesheets().add(PreviewDialog.class.getResource("css/style.css").toExternalForm());
        stage.setScene(scene);
        // This must be called on the JavaFX application thread, which it blocks until the window
        // is closed.
        stage.showAndWait();
    }
}
