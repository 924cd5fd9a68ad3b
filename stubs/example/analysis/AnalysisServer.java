// Stand-in for the analysis server behind http://api.service.example/analyze, which cannot be had here.
// It answers POST /analyze on 127.0.0.1: it reads the protobuf Request (CLRQ), decodes its PNG and
// answers a Response (CLRS) computed from the image's own pixels by a plain rule, not a real
// classifier: the shares of sky-blue and cloud-grey pixels, and the clouds' coverage, brightness and
// texture, are compared with a rough profile of each genus. The app reaches it through Java's
// http.proxyHost and http.proxyPort settings. Run: AnalysisServer [port] (8080 when not given).
package example.analysis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import proto.CloudProtocol.Classification;
import proto.CloudProtocol.Request;
import proto.CloudProtocol.Response;
import proto.CloudProtocol.Result;
import proto.CloudProtocol.Result.Category;

public class AnalysisServer {
    static final String BACKEND_VERSION = "stand-in 1";

    // coverage, brightness and texture (each 0-1) of each genus, in the order of Category
    private static final double[][] GENUS_PROFILES = {
            {0.2, 0.9, 0.15}, {0.4, 0.9, 0.35}, {0.9, 0.85, 0.05}, {0.6, 0.75, 0.3}, {0.95, 0.65, 0.05},
            {1.0, 0.35, 0.05}, {0.8, 0.55, 0.25}, {1.0, 0.55, 0.03}, {0.4, 0.85, 0.2}, {0.8, 0.3, 0.25}};

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/analyze", AnalysisServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Analysis server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] answer = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            Request request = Request.parseFrom(exchange.getRequestBody());
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(request.getInfo().getLocation().getImage().toByteArray()));
            if (request.getType() == Request.RequestType.CLRQ && image != null) {
                answer = Response.newBuilder().setType(Response.Type.CLRS).setClassification(classify(image)).build().toByteArray();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, answer == null ? -1 : answer.length);
        try (OutputStream body = exchange.getResponseBody()) {
            if (answer != null) body.write(answer);
        }
    }

    static Classification classify(BufferedImage image) {
        int sky = 0, cloud = 0, edges = 0;
        double cloudBrightness = 0, texture = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                int max = brightness(rgb), min = Math.min(r, Math.min(g, b));
                if (max > 60 && max - min < 0.2 * max) {
                    cloud++;
                    cloudBrightness += max / 255.0;
                    if (x + 1 < image.getWidth()) {
                        texture += Math.abs(max - brightness(image.getRGB(x + 1, y))) / 255.0;
                        edges++;
                    }
                } else if (b > r + 25 && b >= g) {
                    sky++;
                }
            }
        }
        int pixels = image.getWidth() * image.getHeight();
        List<Result> results = new ArrayList<>();
        if (cloud < 0.1 * pixels) {
            double clearSky = sky / (double) Math.max(1, pixels - cloud);
            results.add(result(Category.CLEAR_SKY, clearSky));
            results.add(result(Category.NO_CLOUD, 1 - clearSky));
        } else {
            double[] features = {cloud / (double) (cloud + sky), cloudBrightness / cloud, Math.min(1, 4 * texture / Math.max(1, edges))};
            double[] scores = new double[GENUS_PROFILES.length];
            double total = 0;
            for (int i = 0; i < scores.length; i++) {
                double distance = 0;
                for (int f = 0; f < features.length; f++) {
                    distance += Math.pow(features[f] - GENUS_PROFILES[i][f], 2);
                }
                scores[i] = Math.exp(-distance / 0.05);
                total += scores[i];
            }
            for (int i = 0; i < scores.length; i++) {
                results.add(result(Category.forNumber(i), scores[i] / total));
            }
        }
        results.sort((a, c) -> Float.compare(c.getProbability(), a.getProbability()));
        return Classification.newBuilder().addAllResults(results.subList(0, Math.min(3, results.size()))).setBackendVersion(BACKEND_VERSION).build();
    }

    private static int brightness(int rgb) {
        return Math.max((rgb >> 16) & 0xff, Math.max((rgb >> 8) & 0xff, rgb & 0xff));
    }

    private static Result result(Category category, double probability) {
        return Result.newBuilder().setCategory(category).setProbability((float) probability).build();
    }
}
