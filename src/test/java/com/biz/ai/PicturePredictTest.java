/*
 * Loads the example application's context against a prediction server started in this JVM, then
 * checks the public calls end to end: the parsed Picture, the labelled image written next to the
 * input, the request lines the server prints to standard output, and null on failures. png() draws
 * every input into one temp folder that all tests share. The colours are chosen so each colour's
 * box and score are known in advance.
 */
package com.biz.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.biz.ai.Model.Picture;
import com.biz.ai.Model.Wine;
import com.biz.ai.api.PicturePredictInterface;
import com.biz.ai.config.AIPredictAutoConfig;
import com.biz.ai.core.InceptionPredictClient;
import com.biz.ai.example.ExampleApplication;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tensorflow.serving.ModelServer;

/**
 * The jobs through the example application's context, against the TensorFlow Serving stand-in.
 */
@SpringBootTest(classes = ExampleApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class PicturePredictTest {
    /**
     * RGB values without alpha, compared with the masked result of rgb(). The sparse BLACK pixels
     * give a colour whose score is low.
     */
    private static final int WHITE = 0xFFFFFF, BLUE = 0x0000FF, GREEN = 0x00A000, BLACK = 0;

    private static Server server;

    @TempDir
    static Path dir;

    @Autowired
    private PicturePredictInterface picturePredict;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the OS pick a free port, which serverPort hands on through server.getPort().
        server = ModelServer.start(0);
    }

    @AfterAll
    static void stop() {
        server.shutdownNow();
    }

    @DynamicPropertySource
    static void serverPort(DynamicPropertyRegistry registry) {
        // The client takes its port from this property, not from the aipredict prefix.
        registry.add("grpc.client.aipredict.port", () -> server.getPort());
    }

    /** A 100 x 100 white PNG with the rectangles {rgb, x, y, width, height} filled in. */
    private static String png(String name, int[]... rects) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        // Fills the image white first, since a new RGB image is black and every colour other than
        // white counts as a detection.
        for (int i = 0; i < 100 * 100; i++) {
            image.setRGB(i % 100, i / 100, WHITE);
        }
        for (int[] r : rects) {
            for (int x = r[1]; x < r[1] + r[3]; x++) {
                for (int y = r[2]; y < r[2] + r[4]; y++) {
                    image.setRGB(x, y, r[0]);
                }
            }
        }
        File file = dir.resolve(name).toFile();
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private static String shelf() throws IOException {
        // Blue fills a 20 x 40 box and green a 30 x 20 box, so both score 1. The three black
        // pixels span a 100 x 10 box, for a score of 3/1000, so they are dropped. Green is met
        // first in row order, at y = 10, so it becomes kind 1.
        return png("shelf.png", new int[]{BLUE, 10, 20, 20, 40}, new int[]{GREEN, 60, 10, 30, 20},
                new int[]{BLACK, 0, 90, 1, 1}, new int[]{BLACK, 50, 95, 1, 1}, new int[]{BLACK, 99, 99, 1, 1});
    }

    private static int rgb(String path, int x, int y) throws IOException {
        return ImageIO.read(new File(path)).getRGB(x, y) & WHITE;
    }

    @Test
    void displayGivesWinesAndLabelsThem() throws IOException {
        Picture picture = picturePredict.display(shelf());

        List<Wine> wines = picture.getWineList();
        assertEquals(2, wines.size());
        assertEquals(1f, wines.get(0).getKind());
        assertEquals(1f, wines.get(0).getScore());
        // Green spans x 60 to 89 and y 10 to 29, which gives the corners 60/100, 10/100, 90/100
        // and 30/100. With the scores equal, green stays ahead of blue.
        assertEquals(List.of(0.6f, 0.1f, 0.9f, 0.3f), wines.get(0).getPosition());
        assertEquals(2f, wines.get(1).getKind());
        assertEquals(List.of(0.1f, 0.2f, 0.3f, 0.6f), wines.get(1).getPosition());
        String label = dir.resolve("shelf_label.png").toString();
        // Point (60, 20) lies on the left edge of green's box and (10, 40) on blue's.
        assertEquals(0xFF0000, rgb(label, 60, 20));
        assertEquals(0xFF0000, rgb(label, 10, 40));
        // White here shows that no box was drawn for the dropped black detection, whose top edge
        // would run along y = 90.
        assertEquals(WHITE, rgb(label, 30, 90));
        assertEquals(GREEN, rgb(dir.resolve("shelf.png").toString(), 60, 20));
    }

    @Test
    void tableGivesPersons(CapturedOutput output) throws IOException {
        Picture picture = picturePredict.table(png("people.png", new int[]{BLUE, 50, 0, 50, 100}));

        assertEquals(1, picture.getPersonList().size());
        assertEquals(List.of(0.5f, 0f, 1f, 1f), picture.getPersonList().get(0).getPosition());
        assertTrue(picture.getWineList().isEmpty());
        // Table requests use the configured model table and the input name inputs, where display
        // uses images.
        assertTrue(output.getOut().contains("predict model=table signature=serving_default input=inputs images=1 "));
    }

    @Test
    void fullPictureSendsTheFirstCountImagesOneARequest(CapturedOutput output) throws IOException {
        for (String name : new String[]{"c", "a", "b"}) {
            png("batch/" + name + ".png", new int[]{BLUE, 0, 0, 10, 10});
        }

        // The files c, a and b sort to a, b, c, so a count of 2 sends a and b in two requests of
        // one image each, and never c.
        picturePredict.fullPicture("display", "serving_default", dir.resolve("batch").toString(), 2);

        // Counts matches by splitting, since n matches give n + 1 pieces. No version= appears, so
        // version 0 leaves the version unset.
        assertEquals(2, output.getOut().split("input=images images=1 ").length - 1);
        assertTrue(output.getAll().contains("a.png") && output.getAll().contains("b.png"));
        assertFalse(output.getAll().contains("c.png"));
        assertTrue(output.getOut().matches("(?s).*\\n\\d+\\n.*"));
    }

    @Test
    void clientOnItsOwnWithAChannelOfTheCallers(CapturedOutput output) throws IOException {
        InceptionPredictClient client = new InceptionPredictClient();
        client.setConfig(new AIPredictAutoConfig());
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", server.getPort()).usePlaintext().build();
        // Built bare and given its config and a channel that the test owns, so the test shuts the
        // channel down itself.
        client.setChannel(channel);

        assertEquals(2, client.do_predict("display", "serving_default", shelf()).getWineList().size());
        client.for_do_predict("display", "serving_default", 7, new String[]{shelf()});
        assertTrue(output.getOut().contains("input=images version=7 images=1"));
        String[] withAMissingOne = {shelf(), dir.resolve("missing.png").toString()};
        // A single unreadable path makes the whole call throw UncheckedIOException, unlike
        // display, which gives null.
        assertThrows(UncheckedIOException.class, () -> client.for_do_predict("display", "serving_default", 0, withAMissingOne));
        channel.shutdownNow();
    }

    @Test
    void failuresGiveNull() throws IOException {
        // A missing file, bytes the server rejects as not an image, and a port with nothing
        // listening all end in null rather than an exception.
        assertNull(picturePredict.display(dir.resolve("missing.png").toString()));

        Path notAnImage = dir.resolve("not-an-image.png");
        Files.write(notAnImage, new byte[]{1, 2, 3});
        assertNull(picturePredict.display(notAnImage.toString()));

        int port;
        // Binds a free port and closes it at once, so a connection there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        InceptionPredictClient client = new InceptionPredictClient(new AIPredictAutoConfig());
        client.setChannel(ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build());
        assertNull(client.do_person("table", "serving_default", shelf()));
    }

    @Test
    void scoreOfExactlyHalfIsKeptAndBelowIsDropped() throws IOException {
        // blue fills 2 of its 2 x 2 box, green 3 of its 3 x 3 box
        Picture picture = picturePredict.display(png("half.png", new int[]{BLUE, 0, 0, 1, 1}, new int[]{BLUE, 1, 1, 1, 1},
                new int[]{GREEN, 10, 10, 1, 1}, new int[]{GREEN, 11, 11, 1, 1}, new int[]{GREEN, 12, 12, 1, 1}));

        // Blue scores 2/4 = 0.5 and is kept; green scores 3/9, about 0.33, and is dropped.
        assertEquals(1, picture.getWineList().size());
        assertEquals(0.5f, picture.getWineList().get(0).getScore());
    }
}
