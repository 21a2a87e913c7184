// Stand-in for the remote image processor (not the real service): turns the image at the posted
// url into ESC * 33 bands. Start: java stubs/ImageProcessorStub.java [port]
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.imageio.ImageIO;

public class ImageProcessorStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/printers/image", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String url = URLDecoder.decode(form.substring(form.indexOf("url=") + 4), StandardCharsets.UTF_8);
            String body;
            try {
                BufferedImage image = url.startsWith("data:")
                        ? ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(url.substring(url.indexOf("base64,") + 7))))
                        : ImageIO.read(new URL(url));
                String commands = Base64.getEncoder().encodeToString(bands(image).getBytes(StandardCharsets.US_ASCII));
                body = "{\"PrinterImage\":{\"imageCommandString\":\"" + commands + "\"}}";
                System.out.println("processed " + image.getWidth() + "x" + image.getHeight() + " from " + url.substring(0, Math.min(60, url.length())));
            } catch (Exception e) {
                body = "{\"error\":\"" + e.getMessage() + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Image processor stand-in on port " + port);
    }

    // ESC * 33 bands of 24 dots, dark pixels set, as space-separated decimal bytes
    static String bands(BufferedImage image) {
        int width = Math.min(image.getWidth(), 512);
        StringBuilder out = new StringBuilder();
        for (int top = 0; top < image.getHeight(); top += 24) {
            out.append(" 27 42 33 ").append(width % 256).append(' ').append(width / 256);
            for (int x = 0; x < width; x++) {
                for (int slice = 0; slice < 3; slice++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int y = top + slice * 8 + bit;
                        int rgb = y < image.getHeight() ? image.getRGB(x, y) : 0;
                        int gray = ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
                        if ((rgb >>> 24) >= 128 && gray < 128) {
                            value |= 128 >> bit;
                        }
                    }
                    out.append(' ').append(value);
                }
            }
            out.append(top + 24 >= image.getHeight() ? " 27 50 10" : " 27 51 24 10");
        }
        return out.toString();
    }
}
