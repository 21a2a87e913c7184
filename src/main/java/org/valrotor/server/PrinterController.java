/*
 * Turns a JSON print job into one ESC/POS byte stream and sends it to a network receipt printer
 * over a raw TCP socket. print walks the job's command list and appends control bytes for text, QR
 * codes, images, paper cuts, drawer pulses and slip paper to one list; it opens the socket only
 * after that list is complete. Images come from one of three places: the static imageCache, a
 * remote processor that returns printer bytes, or local decoding with dithering into 24-dot bands.
 * Whichever source is used, the result is cached under the image's source string. When the job
 * asks for it, checkPrinterStatus queries the paper sensor on the same socket before any job bytes
 * are written, and uses readInputStreamWithTimeout to wait for the reply. base64Decode unpacks the
 * remote processor's payload.
 */
package org.valrotor.server;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.jboss.netty.channel.Channel;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Every field and method is static, so the only state kept between jobs is imageCache and the
 * remoteImageProccessing switch.
 */
public class PrinterController {
    /**
     * When true and a command supplies an image processor URL, uncached images are fetched as
     * ready-made printer bytes instead of being rendered locally; set it to false to force local
     * rendering.
     */
    public static Boolean remoteImageProccessing = true;
    /**
     * Maps an image's source string (URL or data URI) to its printer bytes, stored as
     * space-separated decimal numbers; being static, it is shared by every call to print for the
     * life of the JVM, so a changed image behind the same URL keeps printing the cached bytes.
     */
    public static HashMap imageCache = new HashMap();

    /**
     * Decodes standard base64 into a String holding one char per decoded byte (values 0..255), so
     * the caller can split the result as text; 6 bits are packed per valid character and a char is
     * emitted whenever 8 or more bits are pending.
     */
    public static String base64Decode(String s) {
        // Indexed by the low 8 bits of each input char; 64 serves as the marker for characters
        // outside the alphabet.
        int[] decodeTable = new int[256];
        // characters outside the base64 alphabet map to 64
        Arrays.fill(decodeTable, 64);
        decodeTable[65] = 0;  // A
        decodeTable[66] = 1;  // B
        decodeTable[67] = 2;  // C
        decodeTable[68] = 3;  // D
        decodeTable[69] = 4;  // E
        decodeTable[70] = 5;  // F
        decodeTable[71] = 6;  // G
        decodeTable[72] = 7;  // H
        decodeTable[73] = 8;  // I
        decodeTable[74] = 9;  // J
        decodeTable[75] = 10;  // K
        decodeTable[76] = 11;  // L
        decodeTable[77] = 12;  // M
        decodeTable[78] = 13;  // N
        decodeTable[79] = 14;  // O
        decodeTable[80] = 15;  // P
        decodeTable[81] = 16;  // Q
        decodeTable[82] = 17;  // R
        decodeTable[83] = 18;  // S
        decodeTable[84] = 19;  // T
        decodeTable[85] = 20;  // U
        decodeTable[86] = 21;  // V
        decodeTable[87] = 22;  // W
        decodeTable[88] = 23;  // X
        decodeTable[89] = 24;  // Y
        decodeTable[90] = 25;  // Z
        decodeTable[97] = 26;  // a
        decodeTable[98] = 27;  // b
        decodeTable[99] = 28;  // c
        decodeTable[100] = 29;  // d
        decodeTable[101] = 30;  // e
        decodeTable[102] = 31;  // f
        decodeTable[103] = 32;  // g
        decodeTable[104] = 33;  // h
        decodeTable[105] = 34;  // i
        decodeTable[106] = 35;  // j
        decodeTable[107] = 36;  // k
        decodeTable[108] = 37;  // l
        decodeTable[109] = 38;  // m
        decodeTable[110] = 39;  // n
        decodeTable[111] = 40;  // o
        decodeTable[112] = 41;  // p
        decodeTable[113] = 42;  // q
        decodeTable[114] = 43;  // r
        decodeTable[115] = 44;  // s
        decodeTable[116] = 45;  // t
        decodeTable[117] = 46;  // u
        decodeTable[118] = 47;  // v
        decodeTable[119] = 48;  // w
        decodeTable[120] = 49;  // x
        decodeTable[121] = 50;  // y
        decodeTable[122] = 51;  // z
        decodeTable[48] = 52;  // 0
        decodeTable[49] = 53;  // 1
        decodeTable[50] = 54;  // 2
        decodeTable[51] = 55;  // 3
        decodeTable[52] = 56;  // 4
        decodeTable[53] = 57;  // 5
        decodeTable[54] = 58;  // 6
        decodeTable[55] = 59;  // 7
        decodeTable[56] = 60;  // 8
        decodeTable[57] = 61;  // 9
        decodeTable[43] = 62;  // +
        decodeTable[47] = 63;  // /

        final char[] b64 = s.toCharArray();
        final StringBuffer dst = new StringBuffer();
        // bits accumulates decoded groups and nBits counts how many of its low bits are still
        // unconsumed; older high bits may shift out of the int, which does not matter because only
        // the lowest nBits+8 bits are ever read.
        int bits = 0, nBits = 0, tempByte;


        for (int srcIdx = 0; srcIdx < b64.length; srcIdx++) {
            // The & 255 keeps chars above 255 inside the table; such a char is looked up by its
            // low 8 bits.
            if (((tempByte = decodeTable[b64[srcIdx] & 255]) >= 64)) {
                // Skip characters outside the alphabet; only padding is skipped silently
                if (b64[srcIdx] != '=') {
                    TimedLog.println("Wrong char in base64: "+b64[srcIdx]);
                }

                continue;
            }

            bits = (bits << 6) | tempByte;
            nBits += 6;

            // Example: for "TWFu" the values 19 and 22 give bits 1238 with 12 pending, so 4 stay
            // pending and 1238>>4 = 77 ('M'); F and u then yield 97 ('a') and 110 ('n'). Bits that
            // never reach 8, as before '=' padding, are dropped.
            if (nBits >= 8) {
                nBits -= 8;
                tempByte = bits >> nBits;
                dst.append((char) (tempByte & 255));
            }
        }

        return dst.toString();
    }

    /**
     * Asks the printer for its paper sensor state and maps the single reply byte to a code: 4 when
     * above 3 (paper end), 5 when exactly 3 (near end), -1 for any other byte, and 2 when no byte
     * arrives after all retries. The byte is compared signed, so values 0x80 and above count as
     * not above 3. checkCount is the number of attempts already made; callers start it at 0.
     */
    public static Integer checkPrinterStatus(InputStream in, OutputStream out, Integer checkCount, Integer checkRetries) throws Exception {
        Integer status = -1;
        List dataArray = new ArrayList();

        dataArray.add((byte) 27);  // ESC @: initialize printer
        dataArray.add((byte) 64);

        dataArray.add((byte) 29);  // GS r 1: transmit paper sensor status
        dataArray.add((byte) 'r');
        dataArray.add((byte)'1');

        // Unboxes the query bytes so they go out in one write.
        byte[] data = new byte[dataArray.size()];
        int i = 0;

        for(Iterator iterator = dataArray.iterator(); iterator.hasNext();) {
            data[i] = (byte)iterator.next();
            i++;
        }

        //write bytes
        out.write(data);
        out.flush();

        //read 1 printer status byte
        int expectedLength = 1;
        byte[] printerStatusBytes = new byte[expectedLength];

        // Waits up to 5000 ms for the one reply byte; 0 means nothing arrived in that time.
        int bytesRead = readInputStreamWithTimeout(in, printerStatusBytes, 5000);

        //printer is offline
        if(0 >= bytesRead) {
            TimedLog.println("PRINTER ERROR OFFLINE");

            // Retries recursively after a 1 s pause and resends the query each time. With
            // checkRetries 5, attempts run with checkCount 0 through 5, so up to six queries and
            // about 35 s (six 5 s waits plus five 1 s pauses) pass before 2 is returned.
            if(checkCount < checkRetries) {
                Thread.sleep(1000);
                status = checkPrinterStatus(in,out,checkCount + 1,checkRetries);
            }
            else {
                status = 2;
            }
        }

        //status above 3 -> paper end
        else if(printerStatusBytes[0] > 3) {
            TimedLog.println("PRINTER ERROR PAPER END");
            status = 4;
        }

        //status 3 -> paper near end
        else if(printerStatusBytes[0] == 3) {
            TimedLog.println("PRINTER ERROR PAPER NEAR END");
            status = 5;
        }

        return status;
    }

    /**
     * Builds a sample job that exercises status checking, plain and styled text, QR, URL and
     * data-URI images, a cut and both drawer pulses. It then runs the job through print with no
     * channel or request id.
     */
    public static void main(String[] args) {
        String commands = "";
        commands += "{\"ip\": \"10.0.10.11\",\"port\": \"9100\",\"commands\": [";                                              //printer address and command list

        //printer status
        commands += "{\"command\": \"activateCheck\"}";                                                                        //activate printer status check

        // Text arguments are: text, five style flags (font, emphasis, underline, double height,
        // double width), justification, reverse.
        commands += "{\"command\": \"printString\", \"args\": [\"PrinterController\", false,false,false,false,false,0,false]}"; //print
        // Five arguments send printImage into the QR branch of print: the fourth is the encoded
        // content and the fifth a scale of 0.5; the first URL is not fetched in that branch.
        commands += "{\"command\": \"printImage\", \"args\": [\"https://chart.googleapis.com/chart?cht=qr&chs=400x400&chl=http%3A%2F%2Fwww.vendor.example\",1,\"\",\"http://www.vendor.example\", 0.5]}";
        // Three arguments: image URL, justification 1 and the processor base URL, so this image
        // goes through the remote processor unless it is already cached.
        commands += "{\"command\": \"printImage\", \"args\": [\"http://office.vendor.example/tmp/images/logo_400x200.png\",1, \"http://office.test.example\"]}";
        // A data: URI as the first argument is handled as inline image data rather than
        // downloaded.
        commands += "{\"command\": \"printImage\", \"args\": [\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAUQAAABICAYAAACOX4wJAAAX4ElEQVR4Xu2dd9RuR1XGnxAEQSUYigVh0VRQithRpIgGxIJRROkCil2xoaBAIAgWFEWQqCAgFsAYjFKCUkUsoGh0WSlKwIIIqKAkC0HX73LO9Xzz7T2zZ855v/ve3D1rvX+9c6bsmXlm9zlNWZICSYGkQFLgGAVOSzokBZICSYGkwAcpkICYOyEpkBRICkwUSEDMrZAUSAokBRIQcw8kBZICSYGDFEgOMXdEUiApkBRIDjH3QFIgKZAUSA4x90BSICmQFDApkCJzboykQFIgKZAic+6BpEBSICmQInPugaRAUiApkCJz7oGkQFIgKVCjQOoQc38kBZICSYHUIeYeSAokBZICqUPMPZAUSAokBVKHmHsgKZAUSAqkDjH3QFKgTYHTJX2YpA+X9CGL6pdK+i9J72k3sXmNq0q6ejGe90r6T0mM6ygL9Dljos/S9gBd/kPS/xzlYKa+zpzGcwVJ/ztl73r3mvHsm1GF8XzJtDFr9GURXjAR4QSsQ3Z5OaHAJ0j6XEl3kHSfxpxeJ+kZ0757047mD+h8iqQ7SfpSSZ9d6edFkn5T0m9L2tV4riXp9tNYWvR5rqRfk/QKSf+2I/rQ7C0kfYWkb5J07Uo/vyDpfEm/JwmQDJV9A0Ru6D+XdMPG6F81beL3h2aZlZIC/08BuK4vl/SExoGq0exJkr5/4hy3ou1Zkp4S2PtWf78u6SEbAuPHSTpH0gMHJ/ejkvi9Y/B767PbSHrmIH1Yq5+W9N+t8ewbIH6opD+aboHa2H9r2tQfaE0w/08KLCgAZwF4bFHeKukzJP3LysY+UtLPSPqale3wOVzcL61s56slPXtlG/Pnny/p5SvbAqMeJukxK9thvT5P0j/U2tk3QIRDfI2kT2pMPgFx5e44xT6/oqTfmcS/LaeOqIqIGxbJis4/WtKrB7kebx7fKunJA5MECx4t6QcHvq19AtA/Z7BNxvQjkr538Pvys3+V9GmSAEez7BsgXlnSSye9To0GCYgb7ZBTqBnEpsc58+WgPF3SX08cH0YUpA9Ex3tKumuFToDIIwfoCEijb0OH6ZVHSfpdSZdIet8k4nOgAYiaWunTJf1J55h+WNL3NcbyfElvmcaCNIeO8XMm8bqmz/tKSRd0jofq6Anhnq3CJfQISX84rRn0uaak20n6qUpfXGI3k4Rx6lDZN0CcB4hyedYP3nzSKy4Hn4A4sLtO8U9K6YMD9R2SLpL0zw3aoMj/VUdyoZ1PnoCih8T3lvQs54NvmQDaPLTTN+gcX+x8D9eJMSRq+f2CiYO2mgOU0bdiSfYK5/ULJWHo8cCrl0afOanPrPbuLuk3JmC2/kdP/F2SznXG82MT+GOZPlD2FRCXg/x4SX9XjDsBsefoZd2ZAnAPcGUclvM8LsEhFxwdivlvNP7vFVOvJulPHS4PyzJ69Ej5mMmKanGLiPIXBxqp6e0xZACu0cJ4XuJcHNDu24MN1cZ0S4NB8pqtXRpw2ngOJCAGFyWrXT4p8LGS/mlwap6Omwv67IVU02oeMdMCmi+TRFs9BfHvL4wPvl7SUwMN3WVyJSqrftHEPQeaOFDlOhPQlCI0nDRg9veBBun7hUa9EdHbE7t/XtI3lK57ySEGVierJAUWFECn+MsFRdBB3kTSu4KUeoCkpxV18eOj7RFXMnSYuMksy0MloResFc4/voMAzbL0AnzZB3pR/P/KAmeO+H2UY/K4TdaMy+Tty8EkIAZ3cFZLCkwUQHH/l4UPo3m4HIpx5uBOSh+/KEdnNXu3Cdh6QQ2Xn78x/DFvKwlf39HCHJ9nGKNQfQFCGEC8AodpWYFxcfrjwQFZ9KGpQ1xwAuIghfOzU5YCHsfRc2Bxi/nmgoKIrp5RokXsWxn6sO+W9BOND63vAHf09oQHrimW2EvbWMCxVHsFp3nAdFmqluHAIL2AD4wrOLQfL2sAEcsScZ/8UDjPhRhLfjWrVGAOx6uMGFVQWn+EpKssbqN9iEllPFj+oDsWRGh01DGpEJa1u8ZEn5nQJyJGln3DWs3xw9CGH6GZuL5EraQ9+2ltXQsQ0Y9hxIiG0FkuLt8miQiYkWJxQBFDjyX+r/WtnMcP9wlHVxp8akYjzgU0KC8LfBFxmxotFsjSFhwr63bcmt8LiPgdYbkh1rIV28gmQT+BQyy+QlUP8cpMo4D4iZK+WBIuCzUfLcaFb9OF07gOmd6NsTBnAsmtwqFG7CjZeQAZ1wdEo5of2xwji3UOP7hWoT8WeHkJLb8hMQG+nKXhgPoo83GURdHsFcZDpAKx4n/VGszA/9eVhEhGzHorOoN4VPYPluG1ESEDQzU/8QAxajCgUQvAIuKkNwfLxxKww1WoVqxxbBkWa3HCNdWAZ7QaNfAwd86fZ1wCCxDh8fM8VqKACBASPvPgFbuKg4ZjLAet5l9VduEB4mzV438Ijx9UbwGoAZe3VT7kAODkWoue+R5JP76g6X2nRAC948GvjJv9DZUPI/He5aYjZInEBK0Y8bJbXCVwAr6sdyJGfXz5cJjlkhgp+MMRH9uMRx1pvOMbCxB7jSpYk7mQy/J1hrGlNTRLp8lBJ3FF6xIhqcXLig52DYg1zvXGkl5vTBhmp3S9a9ElGvJ3QNURAUR8kdYoWK2Bw10SzlNTrs7fWYAIB8MNiIPm2rhLNjNsvOcOEImvnv0iEf0YDzfamlJzv4iMZwbELcKxuDS4bEbTX8GZAmZcqGsLyna4y4jrxtq+vO+xJpecfC93V/ND7PX9s8Rv9uC9pmibGh22sJjX2recz2uAOPuJLtvsdTLn25rPaDlemJfjDvItQLSUrlttNDzRXxtozAJElM+IUi2lcaD5Y1XY0HjSWzqrCIcIIHK7MyY4oS3KPRywj4wHZTFiFFxhS7URGSt6HZxqI+qFZXvk8iM9FbfwVgXu51MbXPRWfVnt4LuGU/ey/ICkx3Z2+rVTNIr1GdIPkRitYrnv8E3UwGP5IPZYzFvj69VtWvVxR+IsRBO5EP5LAg/UZ5FyQJqqASK32B9UREXEO9Lx4ILwzonbYzAoU2FxyefGDWEVOE4yYUSU5hYg1ibK4cWpE50l4hW6PMTdVkwqtxNxo2UBgMg7x4LMi9LLAbLJ0Ieh35s3XASoLFEhMh42BPq/hzuEYgz4waFnBLTYPLXcezTDhdGjU2ztH8aAmgHdK6FzWDVRpTAeAA+u0lNTjHANkcPRqoO64veNSy8KQMv2OSucA++yYB/jX8jZsgocoJXZpie2+voOt32Aa2oRpfJ/LyAiRfxQ0V6PT2TtAkY1AOaUBTXM8RjuGiBa7DSNIUJxu/1tgFAcCpTnZe65Hj+nKCBygNBR1ZxjiYvGeGEFogMQ3BYRLshSFlvkQAdHXYtWHAi4SRS+HlcZGVOEY5zHxgWGHtcaD3piOA7PmbfnoHnWQsYBEJJi6pUBWrN3vMiNkaiOwJatVvkqSXAsy1KTLlr9QXMMRjX9NCLmrxT7GsOhZZFGP49OPMJoMDZESwC+BOVenag3T2wOpSN2TWS2zlVUOqmFDc50wXpdJn44ALgeIHoe7DTMpugxikCsK02WaQ4/hxFlbtQjvwWILN6dp9jQ1gbkfzKYYCQpQbFnE7QAEbGOMbHZWqWm7zhkBTMa89aqrAq4sH6tAuf6i0alHl8wDhhp3MpC/4AhLjXRwnoBnqVB6Ki5RI/jXWMBhQZwNQBeS+oAXFA/4F9oJW5lfYjP/fcoYad6nuiORPOgjnNaduu5utSszE+UhPvRskQc1sEIImMsRgePEpJ4cEl4DuyM9Zj05wGiZ/4eEQ2Wk8MPj0wUPZl0a4AIiBEmVLPKWvvDi5U0A76NBmqZSpo514z2AEV0RpbeI2J5tDbS3A2giqKeTOSRUuPucFFARVIrHkCv8W/z4nWj6xWZd6vOdxo66zXc4bI/aMZF0XKT8caI1Mae7gVD2qvlIEUtBlcV9a+kPSQf9M2IolapYYi1j1v+lN7lS99IjUg2s6prGBA91wJ8rVqm/NbG6v2/Bog9oveyX8/KFw0e90KB6KNX1zaPy7Je8l9Eh1IDxBEaWSnXGMsdDTeNcj29eay9TNnYpU50xJjRu/+o781phLa1/tmX6BV7DHPo3XBcjhodrP692OO5Lu2TL5ILwFIpweTAwWM3aBmXavug128R7we4ZqugVihzKVpc64HMWb0cYuRAjGy42jceIB4Ku+nomHkjEiAuLEvrNprreoAY4ea8YXrxn7iaALK1UCpPhI8E+Fvj8Vx7IvSxOKmoG0htCS0DQOSy6NgWZlVogbGt1LNF9Ls9fcNZIaJyufUU9MJcFj1cnNW+tW5lPaQNdKj47bJfMaAS6dEyyC3bqTEMcJVlduwDRo9FQ7jceZm4vSzdiM4/WUwqBIie2ANBuAXQ6RxV8QAxmu/NG6dlNIroK2jPAkSAi5s9mvHEGpd1g0FzREPLYXVuYxf+ZFb0Q4s+PAdJlEzpfL2F1dIC6S1o3trH1iHd0jWF/nFIRjztdZxfjh1Aw4gX1c1b8+ZCJ/HElgVazbo91gsDkvfkQlRkRoz3nklAd+8lzh0WmSGI5W81Ewr/QVh1XCZG9BY9BLcA8VAMYk+DU12LOHCNHPqW+GF9uwXH4IF/S9y0xtNjFY6Cc8vi56kibj15Jwws0/FPLN1mjyFspG9PV7ylqFwLfCD0FS4fAOE8sqa1gi4R41mPjr5sD5cn+l0DzoyD81CCa4ujbwFiK9CglVx3FSDWvOmXRMRJmomS5Re2fWuAtECi11nT2kSjKZM8DrHFPUUOpGfJbHHD1lxam6M1nhH6eLq2Vl+j/+8SED292hq1SDlPOGnvVTokMd4wWRbcdMjYXQNGuDACKta8jYyRD6dtMsHU3nwp5wNwY1DBSwGxtcwb2VLh1KzMjAmdIOesLOwDaNnKBbAKEOn0BpPfXs9tAVG4HVAOE788mtRhnnQ0uUPvoWoSp9Jgr8NpdGye7q5l7LHG0+IqW2OyxPDW0w0tF6lWnyP/r52n1acH7IjPqBIivqqtuXhRYJHDTYKMn6246vSGEtbGin8fej8MbdebxF/AiUxNhHPiVE/G7jdOTt5zNicrHyJvt6BS8YoFiNgKcFCHa7W8MHq8OiypN+SHuBwwkR44V44+Ws2AyZRL9MiIfm1XgLim3aMGxJYxYxeAaLm6tADxpp3RLC3QiPy/NSB6fqrMnXedo07PtbF70lcrrn7ZJuIjZ9LT+d3P8SeN0HRtHUC0zLbE3FpeKi3/3nJcSKSEAEdUBF5iXpg3jFlVP0SLIChDscqueSMVZSg3W0tHt+x/DXDVFnZNu6cCII7Qx4tuWnvAvO+3Nm54jzZx8DjMowkuyvFb73wgWX1WQOwr2yK1nBX3DG3g7NaIzqPrZjl7R/TzPftnxMm/paMMp/9aEgafI25lXHBgQWvvsVoEZSLoF6Kba+RgRhZyTbtHDYitaIhdcIgj9LGylbAWGOFQoWCF3rLAGRBquAXX5j0aj06O/b6V/63nCL1GN+m9OX0iwhvPmFRlpZot4rJnhUZa+wVwBXt6193iQA+oo1rZbiKbF1+kG02pwbFwRbJM9FiJRw5mZNxr2t0VIHpGlVZExr4AIvugjBoCUEhScaLzGNb2hBce2CPCRvYcdaxLo+WO0mrbA9mWqqXV7sj/lq9fNOzTi0hajgM9Lh4uve5FnpqiOx9iL1HomIkhl6PH8ErUKrsGuE42kXlLt5u1urURulvGiF1agnv3plUfwyFuItazmVjqezL8RMZjXV6R1+habWPdLRMXtKy6rTZ7//ey50TPOhdT7b0V6IRj9YhRywLbQyqXLTjEFuh42ayjsa0jBzOykGva3RWHaGVSjujJ9oVDRAf3Zwa4tNyGIuu1izq1pAA9D6L3jM3SH1ouNj1tUhcGBP38srT8/nr7qNVHHXKB8VxGz4WI9ZrsP5arz1rnfks/eShByK4BEQJ6yQKihFoDXC2wLtOSt6yoc3u7AEQvnDCSO3JfANFzGzqRFk9vD+CATNYjq7RUFGuAxAqR20LXZ+VH3CJkMjpXK9UX30a5w7mfR0xJGZb9RrHCG6t3tg69THgUgMggrRe4IiFpfHuqAKInbkTEnn0BRNbLsuRt6RcXPaC1ejWH6F1xhvN4rCQVW+j6LJF5i3Yj9PaS1UZ1h8s+eAgNzq0sazhE690Z2j+kVjpKQCwz/4L6rTdaTyVAtN7GYP6R7Dn7BIg43/KUQlm24IIih7NVB19CMoqXZdTtpdVf+b+1VmtzO5KJnTbKBBTeMxS9Y67Vr8UVc749Ltxr0zN+jIDr3If11ILZXg0QsVwRVoTzJ57oa4plBYuywacCh+iFiUVDFPcJED2LZ8QxN7LH2LMcQjLQ9O5L7/DuwprszcWLUGlFI9Vo47mrjLxWF1kD6pCdh0vce4lzDRiT1d16h3lE9XIdSVjxy3JIXKZCDRCJYyQPGgVQJM1Qr6l7HoSVkDWiG+P7kwUQe3UlM22spyDn/6K6rH0CRMbuJQaJhKXVDiSRMFhSyYPXYzCoJQXoiXaIgkWtnndhjHKoXu7K6PkamRP7ksvaC+kdPQvzWGox8WSUil6EGGmQVsrsS24meg8QPfcJPNB5kyTyfGjrwEddDU4WQMR14/7To/WRTdbKLNzKLLPsY98AsZUYBK7i54JPUfD8BAYQuLvyYa5I1hnoTHib9ajXqINvZH1rdWov7p3lqBys9rw0/dSNOEL3zgP9Kkl54Ui9YiVm7e2H+taDU3M7PBblJcWY6xByTDII66E7Vy9vAaKHqstJEWxNxAlOuAR5l4XBoPuyNjF1e8SnkwUQZxrw9CcHbX6NsKQNBiY2K+5IXpRP1CVpbnvfAJFxebrEJT147YyMLpdIunT6AwDjnREuZSQLRBuvYKzhkM7fWvUQ3XizxCq8xMb7Luz5tQVOjXUg61OrtN7WJjECnPDFRfao0yWdOekKAQwvE81W1mUuIxJJ4EwOELaSvKCfZexbFC8x79w2DAM5FpaJcaHPR0lCX/0UZxDoWpHKTKbOAkRSDMHttCY/9wf7edG0cITtwJ62wvnuVEn9Xc7jZAPEcvyErc0Pq5MIFG6nVlhgLG1kJY6WfQRExl57eyY6t1o9wBJH3VpsvEUb2iQTU2stescYlXpoN5oIg/PFA0qU1kNU1Fmb/osLiXwFADxZqSMFBocLMCrKRtqkjpdoY/n9jD8AKP6ctdJkxDyReSbKudGRd9TrNZ+f7IDYQZpjKY4Qu3tepaP9fQVExlYT63pos6zLxiZMlMumVTxAbH038n+vm0vtWdyR/slNimogkv3Fa7/nWVvaQP1xnqTLRgYc+GarlHKhB+labjewy5iszwkMvFWFAXHDcTP3FEuf2aNQ9/rygPbsgPFo60PGLYfh6vzBsKSjBMQIfUqaQ2vm1vN4krVu7CF0VIhlUQPf1mtV27u9gEhbqFA4X/gRrinsH9Q1PZmkvP5qj5bxDfsVoytvmoyk9OudJ4k3UENFOGSrbRgN1ob9Uy0tQJw/RkmOvgJ9jKWcrnXCrcVbD7yOFd3Ey/YgBrqUpRjeY3DoAcQDudEqk/IOGd/35I2ENoRbQZvet66Xw7O4sBEfsGWb1oURpY9HOmKDkRAIX4sWDt/jJV04PaXaG8d6lIC4xrqKCI2xBaCJFpgLzha02RKYLDce1gG9N33xdEhvppnonGr1UHFwcdRyJCy/Z7+CFYSThkoUEJeNIU7j24OOEbACqHAloLBZQWGU5G+eArWjab5CA96TStYhm1UB6FGJOiFpAHTCQDCnveJ5hbdPzznu4rmFPSFPcxikkIM+gC40wlAw7x8ONlmY/3HaQ1ul3WoOak8qYMhAd4ZkBI2W+4eMQdCFLPQ8OrZGNK5Nl/6JjSYlP/pv+tundYBBIz8rhlswaD5f4A/YQ0IODL7dz5mMAOKe7JsTOoxdxDKf0All50mBpEDdMTvp41MgATF3R1LgckiB5BDHFjUBcYxu+VVSYK8pkIA4tjwJiGN0y6+SAntNgQTEseVJQByjW36VFNhrCiQgji1PAuIY3fKrpMBeUyABcWx5EhDH6JZfJQX2mgIJiGPLk4A4Rrf8Kimw1xRIQBxbngTEMbrlV0mBvaZAAuLY8iQgjtEtv0oK7DUFEhDHlsfKAD6S3nys9/wqKZAU2AkF/g9ieS+jKbYu4wAAAABJRU5ErkJggg==\",1, \"http://office.test.example\"]}";
        commands += "{\"command\": \"printString\", \"args\": [\"Hallo\", false,false,false,false,false,0,false]}";
        // Style flags false,true,true,true,true give fontMode 8+128+16+32 = 184.
        commands += "{\"command\": \"printString\", \"args\": [\"Hällo\", false,true,true,true,true,0,false]}";
        commands += "{\"command\": \"printString\", \"args\": [\"Neue Schrift\", true,false,false,false,false,0,false]}";
        // An empty string still emits the style bytes and a line feed, which prints a blank line.
        commands += "{\"command\": \"printString\", \"args\": [\"\", false,false,false,false,false,0,false]}";
        commands += "{\"command\": \"printString\", \"args\": [\"alles & gut mit dem € Euro\", false,false,false,false,false,0,false]}";
        // Only seven arguments: args.size() >= 8 fails, so reverse stays 0 instead of reading a
        // missing flag.
        commands += "{\"command\": \"printString\", \"args\": [\"Musterstraße und weiter\", false,false,false,false,false,0]}";
        // The last flag set to true turns on white-on-black printing for this line.
        commands += "{\"command\": \"printString\", \"args\": [\"alles & gut mit dem € Euro\", false,false,false,false,false,0,true]}";
        commands += "{\"command\": \"printString\", \"args\": [\"Musterstraße und weiter\", false,false,false,false,false,0,false]}";

        commands += "{\"command\": \"cutPaper\"}"; //cut paper
        commands += "{\"command\": \"kickDrawer\"}"; //kick cash drawer
        commands += "{\"command\": \"kickDrawer\", \"args\": [true]}"; //kick cash drawer on the second connector pin

        commands += "]}";

        JSONParser parser = new JSONParser();

        //create json object
        try {
            // json-simple turns the numbers in this text into Long and the flags into Boolean,
            // which are the types print casts to.
            JSONObject printerObj = (JSONObject) parser.parse(commands);

            print(printerObj, null, null);
        }
        catch(ParseException pe) {
            // A malformed job only logs the failing character offset; nothing is printed.
            TimedLog.println("position: " + pe.getPosition());
            TimedLog.println(pe);
        }
    }

    /**
     * Encodes every command first, then connects and writes. Returns null when the job was sent
     * and the printer reported ready (or no check ran), 5 when sent with paper near end, 2 or 4
     * when the status check stopped the job before sending, and 0 when required keys are missing
     * or connecting, checking or writing threw.
     */
    public static Integer print(JSONObject printerObj, Channel ch, String requestGuid) {
        Integer success = 0;
        Iterator i;
        boolean slipPaper = false;
        boolean checkStatus = false;
        // Retry count for the status check when activateCheck gives none.
        Integer checkRetries = 5;
        boolean activateProcessId = false;
        boolean readResponse = false;

        //need at least commands and ip and port keys
        if(printerObj.containsKey("commands") && printerObj.containsKey("ip") && printerObj.containsKey("port")) {
            i = ((JSONArray) printerObj.get("commands")).iterator();
        }
        else {
            // 0 here means nothing was attempted.
            return success;
        }

        // Collects boxed Byte values in job order; every branch below appends to it and nothing is
        // written until the loop ends.
        List dataArray = new ArrayList();
        dataArray.add((byte) 27);  // INIT COMMAND
        dataArray.add((byte) 64);
        // Code page 16 matches the cp1252 encoding used for all text and QR content below, so
        // characters such as ä, ß and € print as intended.
        dataArray.add((byte) 27);  // ESC t 16: select code page WPC1252
        dataArray.add((byte) 't');
        dataArray.add((byte) 16);

        while(i.hasNext()) {
            JSONObject cmdObj = (JSONObject) i.next();
            // Commands without args get an empty array so the size checks below work uniformly; a
            // command object with no "command" key throws on the first comparison.
            JSONArray args = (JSONArray)(cmdObj.containsKey("args")?cmdObj.get("args"):new JSONArray());

            if(((String) cmdObj.get("command")).equals("activateCheck")) {
                checkStatus = true;

                if (args.size() >= 1) {
                    // JSON integers arrive as Long, hence the cast.
                    checkRetries = ((Long) args.get(0)).intValue();
                }
            }
            else if(((String) cmdObj.get("command")).equals("activateProcessId")) {
                // Only sets a flag; the process id bytes are appended after all commands.
                activateProcessId = true;
            }
            else if(((String) cmdObj.get("command")).equals("activateSlipPaper")) {
                // Must come before the text and cut commands meant for the slip, because cutPaper
                // reads this flag at the moment it is reached.
                slipPaper = true;
                dataArray.add((byte) 27);  // ESC c 0 4: print on slip paper
                dataArray.add((byte)'c');
                dataArray.add((byte)'0');
                dataArray.add((byte) 4);

                dataArray.add((byte) 27);  // ESC c 1 4: slip paper for command settings
                dataArray.add((byte)'c');
                dataArray.add((byte)'1');
                dataArray.add((byte) 4);
            }
            else if(((String) cmdObj.get("command")).equals("sendCommand")) {
                // Adds only a line feed, which prints whatever is buffered.
                dataArray.add((byte) 10);
            }
            else if(((String) cmdObj.get("command")).equals("cutPaper")) {
                // Slip paper gets ESC C 8, roll paper GS V 66 0; the choice depends on whether
                // activateSlipPaper appeared earlier in the list.
                if (slipPaper) {
                    dataArray.add((byte) 27);
                    dataArray.add((byte)'C');
                    dataArray.add((byte) 8);
                }
                else {
                    dataArray.add((byte) 29);
                    dataArray.add((byte)'V');
                    dataArray.add((byte) 66);
                    dataArray.add((byte) 0);
                }
            }
            else if(((String) cmdObj.get("command")).equals("kickDrawer")) {
                // A first argument of true selects the second connector; a missing or false
                // argument uses the first. 60 and 120 are the pulse on and off times of ESC p.
                if(args.size() >= 1 && (boolean)args.get(0)) {
                    //pulse on connector pin 5
                    dataArray.add((byte) 27);
                    dataArray.add((byte)'p');
                    dataArray.add((byte) 49);
                    dataArray.add((byte) 60);
                    dataArray.add((byte) 120);
                }
                else {
                    //pulse on connector pin 2
                    dataArray.add((byte) 27);
                    dataArray.add((byte)'p');
                    dataArray.add((byte) 48);
                    dataArray.add((byte) 60);
                    dataArray.add((byte) 120);
                }
            }
            else if(((String) cmdObj.get("command")).equals("printQrCode")
                    ||(((String) cmdObj.get("command")).equals("printImage")
                    && args.size() > 3))
            {
                String content = ((String) cmdObj.get("command")).equals("printImage")?(String) args.get(3):(String) args.get(0);
                double qrScale = 1;

                // A non-numeric scale throws here and leaves qrScale at 1.
                try {
                    if(((String) cmdObj.get("command")).equals("printImage") && args.size() > 4) {
                        qrScale = Double.valueOf(args.get(4).toString());
                    }
                    else if(((String) cmdObj.get("command")).equals("printQrCode") && args.size() > 1) {
                        qrScale = Double.valueOf(args.get(1).toString());
                    }
                }
                catch (Exception e) {
                    //no scale
                }

                // The stored length counts the three function bytes 49 80 48 as well as the
                // content, and is split into low and high bytes. Example: 300 characters give
                // storeLen 303, pH 1 and pL 47.
                int storeLen = content.length()+3;
                int pH = (int) Math.floor(storeLen/256);
                int pL = storeLen-(pH*256);

                // Size of symbol
                int symbolSize = 16;

                // Each threshold overrides the one before, so longer content gets smaller modules:
                // storeLen 30 passes 5, 10, 15 and 25 and ends at 12.
                if (storeLen > 5) {
                    symbolSize = 15;
                }
                if (storeLen > 10) {
                    symbolSize = 14;
                }
                if (storeLen > 15) {
                    symbolSize = 13;
                }
                if (storeLen > 25) {
                    symbolSize = 12;
                }
                if (storeLen > 35) {
                    symbolSize = 11;
                }
                if (storeLen > 45) {
                    symbolSize = 10;
                }
                if (storeLen > 55) {
                    symbolSize = 9;
                }
                if (storeLen > 75) {
                    symbolSize = 8;
                }
                if (storeLen > 125) {
                    symbolSize = 7;
                }
                if (storeLen > 200) {
                    symbolSize = 6;
                }
                if (storeLen > 300) {
                    symbolSize = 5;
                }
                if (storeLen > 400) {
                    symbolSize = 4;
                }
                if (storeLen > 700) {
                    symbolSize = 3;
                }
                if (storeLen > 2000) {
                    symbolSize = 2;
                }
                if (storeLen > 5000) {
                    symbolSize = 1;
                }

                // The scale multiplies the module size and rounds it, so 12 × 0.5 gives 6; a scale
                // of 0 or below leaves the size unchanged.
                if(qrScale > 0) {
                    symbolSize = (int)Math.round(symbolSize*qrScale);
                }

                // ESC a sets the symbol's justification, followed by a line feed.
                dataArray.add((byte) 27);
                dataArray.add((byte)'a');

                // Centred, as images are, when no justification is given
                dataArray.add((byte)(args.size() > 1 ? ((Number) args.get(1)).intValue() : 1));
                dataArray.add((byte) 10);

                // 49 67 – Sets module size for 2D symbol
                dataArray.add((byte) 29);
                dataArray.add((byte)'(');
                dataArray.add((byte)'k');
                dataArray.add((byte) 3);
                dataArray.add((byte) 0);
                dataArray.add((byte) 49);
                dataArray.add((byte) 67);
                dataArray.add((byte)symbolSize);

                // 49 69 – Set QR code error correction level
                dataArray.add((byte) 29);
                dataArray.add((byte)'(');
                dataArray.add((byte)'k');
                dataArray.add((byte) 3);
                dataArray.add((byte) 0);
                dataArray.add((byte) 49);
                dataArray.add((byte) 69);
                // 48 selects the lowest error correction level, L.
                dataArray.add((byte) 48);

                // 49 80 48 – Store QR code in the sym storage area
                dataArray.add((byte) 29);
                dataArray.add((byte)'(');
                dataArray.add((byte)'k');
                // pL and pH must describe exactly the bytes that follow 49 80 48; cp1252 is a
                // single-byte encoding, so the count taken from content.length() matches the bytes
                // appended below for ordinary text.
                dataArray.add((byte)pL); //L
                dataArray.add((byte)pH); //H
                dataArray.add((byte) 49);
                dataArray.add((byte) 80);
                dataArray.add((byte) 48);

                try {
                    // Byte string in the sym storage area.
                    byte text[] = content.getBytes("cp1252");
                    for (int j = 0; j < text.length; j++) {
                        dataArray.add(text[j]);
                    }
                } catch (UnsupportedEncodingException ex) {
                }

                // 49 81 48 – Print the QR code
                dataArray.add((byte) 29);
                dataArray.add((byte)'(');
                dataArray.add((byte)'k');
                dataArray.add((byte) 3);
                dataArray.add((byte) 0);
                dataArray.add((byte) 49);
                dataArray.add((byte) 81);
                dataArray.add((byte) 48);
                dataArray.add((byte) 10);
            }
            else if(((String) cmdObj.get("command")).equals("printImage")
                    ||(((String) cmdObj.get("command")).equals("printString")
                    && args.size() >= 9
                    && args.get(8) != null))
            {
                try {
                    URL objUrl = null;
                    String content = "";
                    String imageProcessorUrl = "";
                    boolean isDataImage = false;


                    // For printString the image always comes from the ninth argument as a data
                    // string, and the optional tenth argument is the processor URL.
                    if(((String) cmdObj.get("command")).equals("printString")) {
                        isDataImage = true;
                        content = (String) args.get(8);
                        if(args.size() >= 10) {
                            imageProcessorUrl = (String) args.get(9);
                        }
                    }
                    else if (((String)args.get(0)).substring(0, 5).equals("data:")) {
                        isDataImage = true;
                        content = (String) args.get(0);
                        if(args.size() > 2) {
                            imageProcessorUrl = (String) args.get(2);
                        }
                    }
                    else {
                        // Anything else must parse as a URL, or MalformedURLException skips the
                        // command the same way.
                        objUrl = new URL((String) args.get(0));
                        content = objUrl.toString();
                        if(args.size() > 2) {
                            imageProcessorUrl = (String) args.get(2);
                        }
                    }

                    // printerWidth is the widest image in dots that gets rendered; wider images
                    // are cropped, not scaled.
                    int imageMode = 1;
                    int printerWidth = 512;

                    if(!cmdObj.get("command").equals("printString")) {
                        imageMode = ((Number)args.get(1)).intValue();
                    }
                    else {
                        // Justification 3 in a printString means the alignment is left unchanged,
                        // so its image keeps the default centring (1).
                        if (((Number) args.get(6)).intValue() != 3) {
                            imageMode = ((Number)args.get(6)).intValue();
                        }
                    }

                    List imageArray = new ArrayList();

                    String imageCacheStr = "";
                    // The cache is checked first, so a hit skips the network and rendering
                    // entirely.
                    if (imageCache.containsKey(content)) {
                        //use cached image commands
                        imageCacheStr = (String) imageCache.get(content);

                        //string to array
                        String commands[] = imageCacheStr.split(" ");

                        for(int j = 0; j < commands.length; j++) {
                            if(!commands[j].equals("")) {
                                // Casting the parsed int to byte restores negative values: 65535
                                // becomes -1 and 200 becomes -56.
                                byte b = (byte)Integer.parseInt(commands[j]);
                                imageArray.add(b);
                            }
                        }

                        TimedLog.println("Get image from cache: "+content);
                    }
                    else if(remoteImageProccessing && imageProcessorUrl.length() > 0) {
                        //load remote image
                        URL giUrl = new URL(imageProcessorUrl+"/printers/image?format=json");
                        TimedLog.println("Load processed image from network: "+content);

                        HttpURLConnection giUrlConn = (HttpURLConnection)giUrl.openConnection();
                        // Connecting may take 2.5 s and reading 10 s; a timeout throws and the
                        // command is skipped.
                        giUrlConn.setConnectTimeout(2500);
                        giUrlConn.setReadTimeout(10000);
                        giUrlConn.setRequestMethod("POST");
                        giUrlConn.setDoOutput(true);

                        // send params
                        DataOutputStream wr = new DataOutputStream(giUrlConn.getOutputStream());
                        // The processor receives the image source as a URL-encoded form field; for
                        // data images this is the whole data URI.
                        wr.writeBytes("url=" + URLEncoder.encode(content,"UTF-8"));
                        wr.flush();
                        wr.close();

                        // get image commands
                        InputStream in = giUrlConn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                        String line = "";
                        String responseStr = "";

                        // Lines are joined without separators, which the JSON parser accepts.
                        while((line = reader.readLine()) != null) {
                            responseStr += line;
                        }
                        reader.close();

                        TimedLog.println("Loaded processed image from network: "+content);
                        //responseStr should be JSON
                        JSONParser parser = new JSONParser();

                        JSONObject obj = (JSONObject) parser.parse(responseStr);

                        // If the response lacks PrinterImage.imageCommandString, imageArray stays
                        // empty, nothing is cached and the command prints nothing.
                        if(obj.containsKey("PrinterImage") && ((JSONObject)obj.get("PrinterImage")).containsKey("imageCommandString")) {
                            // The field holds base64 of the same space-separated decimal text that
                            // the cache stores, so it is parsed the same way and cached as is.
                            String imageCommands = base64Decode((String)((JSONObject)obj.get("PrinterImage")).get("imageCommandString"));
                            String commands[] = imageCommands.split(" ");

                            for(int j = 0; j < commands.length; j++) {
                                if(!commands[j].equals("")) {
                                    byte b = (byte)Integer.parseInt(commands[j]);
                                    imageArray.add(b);
                                }
                            }

                            imageCache.put(content, imageCommands);
                        }
                    }
                    else {
                        URLConnection imageConn = null;
                        BufferedImage img = null;

                        if (isDataImage) {
                            TimedLog.println("Load image from data: "+content);
                            String decodeString = "base64,";
                            // Everything after the first "base64," marker is decoded as the image
                            // file bytes.
                            byte[] decodeContent = Server.decodeBase64(content.substring(content.indexOf(decodeString)+decodeString.length()).getBytes());
                            // ImageIO.read returns null for data it cannot decode; getWidth below
                            // then throws and the command is skipped through the catch.
                            img = ImageIO.read(new ByteArrayInputStream(decodeContent));
                            TimedLog.println("Loaded image from data: "+content);
                        }
                        else {
                            TimedLog.println("Load image from network: "+content);
                            imageConn = objUrl.openConnection();
                            imageConn.setConnectTimeout(2500);
                            imageConn.setReadTimeout(5000);
                            // try-with-resources closes the download stream even if decoding
                            // fails.
                            try (InputStream imageInput = imageConn.getInputStream()) {
                                img = ImageIO.read(imageInput);
                            }
                            TimedLog.println("Loaded image from network: "+content);
                        }

                        int imageWidthPx = img.getWidth();
                        int imageHeightPx = img.getHeight();
                        boolean doDither=true;

                        // Cropping keeps the top-left 512 × 400 dots at most.
                        if(imageWidthPx > printerWidth) {
                            imageWidthPx = printerWidth;
                        }

                        if(imageHeightPx > 400) {
                            imageHeightPx = 400;
                        }

                        int[][] srcImageArray = new int[imageHeightPx][imageWidthPx];
                        int srcWidth = imageWidthPx;
                        int srcHeight = imageHeightPx;

                        //create pixel array
                        for(int y = 0; y < srcHeight; y++) {
                            for(int x = 0; x < srcWidth; x++) {
                                int color = img.getRGB(x, y);
                                // The mask keeps the sign bit, so the shift makes A negative for
                                // alpha 128..255; A >= 0 therefore picks out alpha 0..127.
                                int A = (color & 0xFF000000) >> 24;
                                int R = (color & 0xFF0000) >> 16;
                                int G = (color & 0xFF00) >> 8;
                                int B = (color & 0xFF);

                                // Gray is the plain mean of the channels: R 200, G 100, B 30 give
                                // 110.
                                int grayVal = ((R+G+B)/3);
                                // alpha below 128 is printed as white
                                if(A >= 0) {grayVal = 255;}
                                srcImageArray[y][x] = grayVal;
                            }
                        }

                        // Dots are stored column by column (index y + x*srcHeight), so the
                        // vertical dots of a printed column are adjacent for band packing; 1 means
                        // a black dot.
                        int imageDotArray[] = new int[srcWidth*srcHeight];
                        //error diffusion algorithm, hit the contrast
                        for(int y = 0; y < srcHeight; y++) {
                            for(int x = 0; x < srcWidth; x++) {
                                int oldColor = srcImageArray[y][x];
                                int newColor = 0;

                                // Threshold at 128; the quantisation error is then spread
                                // Floyd–Steinberg style over the neighbours not yet visited.
                                if(oldColor >= 128) {
                                    newColor = 255;
                                }

                                // Example: gray 110 prints black and diff 110 adds 48 to the right
                                // pixel, 20 below-left, 34 below and 6 below-right, each
                                // truncated. Values may leave 0..255 after diffusion, which the
                                // 128 threshold tolerates.
                                int diff = oldColor - newColor;

                                if(x+1 < srcWidth) {
                                    srcImageArray[y][x+1] = srcImageArray[y][x+1]+(int)(diff * 7.0 / 16.0);
                                }

                                if(x-1 >= 0 && y+1 < srcHeight) {
                                    srcImageArray[y+1][x-1] = srcImageArray[y+1][x-1]+(int)(diff * 3.0 / 16.0);
                                }

                                if(y+1 < srcHeight) {
                                    srcImageArray[y+1][x] = srcImageArray[y+1][x]+(int)(diff * 5.0 / 16.0);
                                }

                                if(x+1 < srcWidth && y+1 < srcHeight) {
                                    srcImageArray[y+1][x+1] = srcImageArray[y+1][x+1]+(int)(diff * 1.0 / 16.0);
                                }

                                imageDotArray[y+x*srcHeight] = newColor == 255 ? 0 : 1;

                            }
                        }

                        //dots per printed band
                        int lineHeight = 8;

                        // doDither is set true above, so bands are 24 dots tall and use ESC * mode
                        // 33 with three bytes per column.
                        if(doDither) {
                            lineHeight = 24;
                        }

                        // Example: 400 rows give ceil(400/24) = 17 bands, the last holding 16 real
                        // rows.
                        int blobs = (int)Math.ceil((float) srcHeight / lineHeight);

                        for (int currBlob = 1; currBlob <= blobs; currBlob++) {
                            // Width split into ESC * low and high bytes: 512 dots give xL 0 and xH
                            // 2. It is the same for every band.
                            int xH = (int)Math.floor(srcWidth/256);
                            int xL = srcWidth-(xH*256);

                            imageArray.add((byte) 27);
                            imageArray.add((byte)'*');
                            imageArray.add((byte)(doDither?33:0));// 24-dot double density / 8-dot single density
                            imageArray.add((byte)xL);
                            imageArray.add((byte)xH);

                            int val = 0;

                            for (int x = 1; x <= srcWidth; x++) {
                                val = 0;
                                for (int y = 1; y <= lineHeight; y++) {
                                    // Rows below the image bottom in the last band add no bits but
                                    // still complete their byte, which keeps three bytes per
                                    // column.
                                    if(y <= srcHeight-(lineHeight*(currBlob-1))) {
                                        // 1-based index into the column-major dot array for row y
                                        // of band currBlob in column x; the -1 below converts it
                                        // to 0-based.
                                        int dotIndex = y + (srcHeight * (x - 1) + lineHeight * (currBlob - 1));
                                        // The top dot of each group of 8 lands in the most
                                        // significant bit: y 1 gives 128, y 8 gives 1, y 9 gives
                                        // 128 again.
                                        int bitVal = (int) Math.pow(2.0, 7 - (y - 1) % 8);

                                        if (imageDotArray[dotIndex - 1] == 1) {
                                            val += bitVal;
                                        }
                                    }

                                    // Each completed group of 8 dots is emitted as one byte and
                                    // val restarts.
                                    if(y % 8 == 0) {
                                        imageArray.add((byte)val);
                                        val = 0;
                                    }
                                }
                            }

                            // Between bands, ESC 3 with the band height sets the spacing used by
                            // the following line feed; after the last band, ESC 2 returns to the
                            // default spacing. The line feed ending each band prints it.
                            if(currBlob == blobs) {
                                imageArray.add((byte) 27);
                                imageArray.add((byte)'2');
                            }
                            else {
                                imageArray.add((byte) 27);
                                imageArray.add((byte)'3');
                                imageArray.add((byte)lineHeight);
                            }
                            imageArray.add((byte) 10);
                        }
                        // The cache string keeps each byte's signed value: casting through char
                        // widens -1 to 65535, which the parse-and-cast on a cache hit turns back
                        // into -1.
                        String imageStr = "";
                        for (Object imageByte : imageArray) {
                            imageStr += " "+(int) (char) (byte) imageByte;
                        }
                        // Only the raw image bytes are cached and the justification prefix is
                        // added afterwards, so a cached image can be reused with another
                        // alignment.
                        imageCache.put(content, imageStr);
                    }

                    // An empty result, such as a processor reply without image data, adds nothing
                    // at all, not even the justification.
                    if (imageArray.size() > 0) {
                        imageArray.add(0, (byte) 27);                    // ESC a n: justification
                        imageArray.add(1, (byte) 'a');
                        imageArray.add(2, (byte) imageMode);
                    }
                    dataArray.addAll(imageArray);

                    TimedLog.println("Image code created: "+content+", length: "+imageArray.size());

                } catch (Exception e) {
                    // A failure in this branch drops only this command; the rest of the job is
                    // still encoded and sent.
                    TimedLog.println(e);
                    //ignore image errors and continue
                }
            }
            else if(((String) cmdObj.get("command")).equals("printString")
                    && (args.size() <= 8
                    || args.get(8) == null))
            {
                // Plain text: arguments 0 to 6 must all be present with the expected types, or the
                // exception escapes print, because this branch has no catch.
                String content = (String) args.get(0);
                int fontMode = 0;

                // ESC ! bits: 1 font, 8 emphasis, 128 underline, 16 double height, 32 double
                // width; all flags true give 185.
                if((boolean) args.get(1)) {
                    fontMode += 1;
                }

                if((boolean) args.get(2)) {
                    fontMode += 8;
                }

                if((boolean) args.get(3)) {
                    fontMode += 128;
                }

                if((boolean) args.get(4)) {
                    fontMode += 16;
                }

                if((boolean) args.get(5)) {
                    fontMode += 32;
                }

                dataArray.add((byte) 27);  // ESC !: SELECT PRINT MODE
                dataArray.add((byte)'!');
                // Values above 127 wrap to negative bytes, which go out unchanged on the wire, so
                // 184 is sent as 0xB8.
                dataArray.add((byte)fontMode);

                // 3 means the current justification is kept: no ESC a is sent, so an earlier one,
                // for example from an image, stays in effect.
                if(((Number)args.get(6)).intValue() != 3) {
                    dataArray.add((byte) 27);  // ESC a n: JUSTIFICATION
                    dataArray.add((byte)'a');
                    dataArray.add((byte)((Number) args.get(6)).intValue());
                }

                int reverse = 0;

                if(args.size() >= 8 && (boolean)args.get(7)) {
                    reverse = 1;
                }

                // Reverse is set explicitly for every line, so a reversed line never carries over
                // to the next.
                dataArray.add((byte) 29);  // GS B: WHITE/BLACK REVERSE PRINTING ON 1/OFF 0
                dataArray.add((byte)'B');
                dataArray.add((byte)reverse);

                // While status checking is on, the reverse flag is also sent as the ESC r colour
                // selector.
                if(checkStatus) {
                    dataArray.add((byte) 27);  // ESC r: SELECT PRINT COLOR
                    dataArray.add((byte)'r');
                    dataArray.add((byte)reverse);
                }

                try {
                    // cp1252 matches code page 16 selected at the start; characters it cannot
                    // encode are replaced with '?' by the encoder.
                    byte code[] = content.getBytes("cp1252");
                    for (int j = 0; j < code.length; j++) {
                        dataArray.add(code[j]);
                    }
                } catch(UnsupportedEncodingException ex) {
                }

                dataArray.add((byte) 10);  // PRINT
            }
            else if(((String) cmdObj.get("command")).equals("printCharTable")) {
                // Sends byte values 40 through 255 as characters to show the active code page; the
                // byte cast turns values above 127 into their unsigned wire bytes.
                for (int j = 40; j <= 255; j++) {
                    dataArray.add((byte) j);
                }
                dataArray.add((byte) 10);
            }
        }

        // Restores roll paper for both printing and command settings, so the printer is left set
        // to roll paper once the job ends.
        if(slipPaper) {
            //back to roll paper
            dataArray.add((byte) 27);                    // ESC c 0: PAPER TYPE FOR PRINTING
            dataArray.add((byte)'c');
            dataArray.add((byte)'0');
            dataArray.add((byte) 1);

            dataArray.add((byte) 27);                    // ESC c 1: PAPER TYPE FOR COMMAND SETTINGS
            dataArray.add((byte)'c');
            dataArray.add((byte)'1');
            dataArray.add((byte) 1);
        }

        // GS ( H with 48 48 requests a process id response carrying the four bytes below, and
        // readResponse makes the code wait for that reply after sending.
        if(activateProcessId) {
            readResponse = true;
            //process id
            dataArray.add((byte) 29);
            dataArray.add((byte) 40);
            dataArray.add((byte) 72);
            dataArray.add((byte) 6);
            dataArray.add((byte) 0);
            dataArray.add((byte) 48);
            dataArray.add((byte) 48);
            // (int)(random*94) is 0..93, so each id byte is printable ASCII 32..125.
            dataArray.add((byte) ((int) (Math.random() * 94.0) + 32));
            dataArray.add((byte) ((int) (Math.random() * 94.0) + 32));
            dataArray.add((byte) ((int) (Math.random() * 94.0) + 32));
            dataArray.add((byte) ((int) (Math.random() * 94.0) + 32));
        }

        Integer status = null;

        // try-with-resources closes the socket on every path, including the early returns; the
        // explicit close calls are harmless because closing a closed socket does nothing.
        try (Socket client = new Socket()) {
            // The port must be a JSON string; a numeric port fails the cast and ends in the catch
            // returning 0. The connect times out after 5 s.
            client.connect(new InetSocketAddress((String)printerObj.get("ip"),Integer.parseInt((String)printerObj.get("port"))), 5000);
            OutputStream out = client.getOutputStream();
            InputStream in = client.getInputStream();

            //printer status
            if(checkStatus) {
                //get status record using intern command
                status = checkPrinterStatus(in,out,0,checkRetries);

                // 2 and 4 abort without sending the job; 5 (near end) still prints and is returned
                // afterwards; -1 becomes null, the value also returned when no check ran.
                if(status == 2) {
                    //retry limit reached
                    client.close();
                    return status;
                }
                else if(status == 4) {
                    //paper end
                    client.close();
                    return status;
                }
                else if(status == -1) {
                    //printer ready
                    status = null;
                }
            }

            TimedLog.println("PRINTER SEND COMMANDS");
            //send data
            byte[] data = new byte[dataArray.size()];
            int j = 0;
            for(Iterator dIterator = dataArray.iterator(); dIterator.hasNext();) {
                data[j] = (byte)dIterator.next();
                j++;
            }

            //write bytes
            out.write(data);
            out.flush();

            if(readResponse) {
                BufferedInputStream bin = new BufferedInputStream(in);
                ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

                // available() is polled instead of read(), so the wait cannot block past the 5 s
                // limit.
                int bytesRead = bin.available();
                long maxTimeMillis = System.currentTimeMillis() + 5000;

                //wait for first data from inputstream, at most 5 seconds
                while (bytesRead == 0 && System.currentTimeMillis() < maxTimeMillis) {
                    bytesRead = bin.available();

                    // A count that is an exact multiple of 1024 is treated as a possibly full
                    // buffer and gets 100 ms more before it is read again.
                    if (bytesRead > 0 && bytesRead % 1024 == 0) {
                        //response may fill a whole buffer, wait for the rest
                        Thread.sleep(100);

                        bytesRead = bin.available();
                    }

                    Thread.sleep(10);
                }

                // Reads only the count last seen by available(); bytes arriving later are left
                // unread.
                for (int j2 = 0; j2 < bytesRead; j2++) {
                    int byteVal = bin.read();
                    responseBuffer.write((byte) byteVal);
                }
                String respStr = responseBuffer.toString("UTF-8");

                TimedLog.println("PRINTER RESPONSE: " + respStr);
            }

            client.close();
            System.out.print("\n-------- SOCKET CLOSED -----\n");
            // Reaching here means the job bytes were written; status is null or 5.
            return status;
        } catch (Exception e) {
            TimedLog.println(e);
            e.printStackTrace();
            TimedLog.println("PRINTER ERROR NO CONNECTION");
            // 0 reports any exception from connecting, the status check, writing or reading the
            // response.
            success = 0;
        }

        return success;
    }

    /**
     * Fills b from is without blocking past timeoutMillis by reading only what available()
     * reports. Returns the number of bytes stored: b.length when full, less on timeout or when the
     * stream ends (read returns -1).
     */
    public static int readInputStreamWithTimeout(final InputStream is, final byte[] b, final int timeoutMillis) throws IOException {
        int bufferOffset = 0;
        final long maxTimeMillis = System.currentTimeMillis() + timeoutMillis;

        while (System.currentTimeMillis() < maxTimeMillis && bufferOffset < b.length) {
            // With nothing available the read length is 0 and InputStream.read returns 0 at once,
            // so the loop keeps polling until data or the deadline arrives.
            final int readLength = Math.min(is.available(), b.length - bufferOffset);
            final int readResult = is.read(b, bufferOffset, readLength);

            if (readResult == -1) break;
            bufferOffset += readResult;
        }

        return bufferOffset;
    }
}
