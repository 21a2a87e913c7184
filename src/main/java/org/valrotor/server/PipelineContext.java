/*
 * Builds a TLS SSLContext from a PKCS12 keystore assembled in memory from byte arrays, choosing
 * between two key sets by the keyType argument. getSSLContext builds a password from a byte table
 * and passes it through strreplace, which XORs it against a fixed char table. The result serves
 * both to load the keystore and to initialise the key manager factory. Any failure prints a stack
 * trace and yields null.
 */
package org.valrotor.server;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds the TLS context from PKCS12 key material held in byte arrays, deriving
 * the keystore password from an embedded byte sequence and decoding it with a
 * small XOR routine.
 */
public class PipelineContext {

    // The key material is not part of this source (see PipelineContextAdditional).
    private static final byte[] wildcardGnLocal = new byte[0];
    /**
     * Alternative key set, used only when keyType is exactly "GnSelf".
     */
    private static final byte[] wildcardGnSelf = new byte[0];

    /**
     * Any keyType other than "GnSelf", including an empty string, selects the GnLocal set. A null
     * keyType throws at the equals check, is caught below, and ends in a null return.
     */
    public static SSLContext getSSLContext(String keyType) {
        try {
            // The key manager algorithm follows the JVM security property. If the property is
            // unset, the empty name makes KeyManagerFactory.getInstance fail later, so the method
            // returns null.
            String key = Security.getProperty("ssl.KeyManagerFactory.algorithm");
            if (key == null) {
                key = "";
            }
            // The array length and every index and value come from XOR of paired constants. The
            // bytes become the raw password through new String, which decodes with the platform
            // default charset.
            byte[] kb = new byte[(((int) ((long) -1958623866 ^ -1958623842)))];
            kb[(((int) ((long) 835384537 ^ 835384537)))] = (byte) (((int) ((long) -275195281 ^ -275195384)));
            kb[(((int) ((long) -1424815260 ^ -1424815259)))] = (byte) (((int) ((long) 797967178 ^ 797967200)));
            kb[(((int) ((long) -1162172179 ^ -1162172177)))] = (byte) (((int) ((long) 2138582606 ^ 2138582624)));
            kb[(((int) ((long) 1652721874 ^ 1652721873)))] = (byte) (((int) ((long) 852382377 ^ 852382381)));
            kb[(((int) ((long) -25724860 ^ -25724864)))] = (byte) (((int) ((long) -786090074 ^ -786089997)));
            kb[(((int) ((long) 859902220 ^ 859902217)))] = (byte) (((int) ((long) -1678480279 ^ -1678480315)));
            kb[(((int) ((long) -200139258 ^ -200139264)))] = (byte) (((int) ((long) -1399609010 ^ -1399608997)));
            kb[(((int) ((long) 773740228 ^ 773740227)))] = (byte) (((int) ((long) -446826913 ^ -446826916)));
            kb[(((int) ((long) 1278995734 ^ 1278995742)))] = (byte) (((int) ((long) -82047194 ^ -82047228)));
            kb[(((int) ((long) -359088106 ^ -359088097)))] = (byte) (((int) ((long) -1919339651 ^ -1919339752)));
            kb[(((int) ((long) 634409525 ^ 634409535)))] = (byte) (((int) ((long) 780696974 ^ 780697016)));
            kb[(((int) ((long) 2082444819 ^ 2082444824)))] = (byte) (((int) ((long) -1885002294 ^ -1885002264)));
            kb[(((int) ((long) 1955121005 ^ 1955120993)))] = (byte) (((int) ((long) -1572667412 ^ -1572667454)));
            kb[(((int) ((long) -113915395 ^ -113915408)))] = (byte) (((int) ((long) -876074911 ^ -876074947)));
            kb[(((int) ((long) -750410073 ^ -750410071)))] = (byte) (((int) ((long) -2028209217 ^ -2028209229)));
            kb[(((int) ((long) -1164130587 ^ -1164130582)))] = (byte) (((int) ((long) 454189354 ^ 454189346)));
            kb[(((int) ((long) -142794540 ^ -142794556)))] = (byte) (((int) ((long) 58157299 ^ 58157271)));
            kb[(((int) ((long) -868483908 ^ -868483923)))] = (byte) (((int) ((long) -2013339584 ^ -2013339580)));
            kb[(((int) ((long) -1456942228 ^ -1456942210)))] = (byte) (((int) ((long) -713482820 ^ -713482820)));
            kb[(((int) ((long) -127340780 ^ -127340793)))] = (byte) (((int) ((long) 856329621 ^ 856329607)));
            kb[(((int) ((long) 1555350319 ^ 1555350331)))] = (byte) (((int) ((long) 439064453 ^ 439064497)));
            kb[(((int) ((long) -1947322800 ^ -1947322811)))] = (byte) (((int) ((long) 366035335 ^ 366035345)));
            kb[(((int) ((long) 1783498500 ^ 1783498514)))] = (byte) (((int) ((long) 888167429 ^ 888167495)));
            kb[(((int) ((long) 707028278 ^ 707028257)))] = (byte) (((int) ((long) 1994089672 ^ 1994089697)));
            String keyPassword = new String(kb);
            KeyStore ks = KeyStore.getInstance("PKCS12");

            // The buffer is sized to exactly the two source lengths, so array() returns the local
            // bytes followed by the PipelineContextAdditional bytes with no unused tail.
            ByteBuffer kstmp = ByteBuffer.wrap(new byte[
                wildcardGnLocal.length
                + PipelineContextAdditional.wildcardGnLocal.length
            ]);
            kstmp.put(wildcardGnLocal);
            kstmp.put(PipelineContextAdditional.wildcardGnLocal);
            byte[] pkgnChain = kstmp.array();
            // This replaces the concatenation built just above, so only one key set is ever
            // loaded.
            if (keyType.equals("GnSelf")) {
                kstmp = ByteBuffer.wrap(new byte[
                    wildcardGnSelf.length
                    + PipelineContextAdditional.wildcardGnSelf.length
                ]);
                kstmp.put(wildcardGnSelf);
                kstmp.put(PipelineContextAdditional.wildcardGnSelf);
                pkgnChain = kstmp.array();
            }
            // The decoded password serves as the keystore integrity password here and as the
            // private key password below. If the entries were protected with a different password,
            // kmf.init throws and the method returns null.
            ks.load(new ByteArrayInputStream(pkgnChain), strreplace(keyPassword).toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(key);
            kmf.init(ks, strreplace(keyPassword).toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Passing null trust managers and a null SecureRandom leaves those choices to the
            // provider defaults.
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            // Wrong passwords, malformed keystore bytes and unknown algorithms all end here, so
            // callers must handle a null result.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each char of source is XORed with the table char at the same position modulo the table
     * length, cycling through the table. The output has the same length as the input. XOR is its
     * own inverse, so applying this twice restores the input. An empty source gives an empty
     * string.
     */
    private static String strreplace(String source) {
        char[] keyarr = new char[(((int) ((long) 884186920 ^ 884186913)))];
        keyarr[(((int) ((long) -1567170182 ^ -1567170182)))] = (char) (((int) ((long) 283857711 ^ 283857693)));
        keyarr[(((int) ((long) -2044066250 ^ -2044066249)))] = (char) (((int) ((long) 1787266465 ^ 1787266533)));
        keyarr[(((int) ((long) -203510862 ^ -203510864)))] = (char) (((int) ((long) -1639147329 ^ -1639147301)));
        keyarr[(((int) ((long) 1605319924 ^ 1605319927)))] = (char) (((int) ((long) -1758744049 ^ -1758743958)));
        keyarr[(((int) ((long) -911152907 ^ -911152911)))] = (char) (((int) ((long) -1152187129 ^ -1152187082)));
        keyarr[(((int) ((long) 1408342755 ^ 1408342758)))] = (char) (((int) ((long) -423320710 ^ -423320770)));
        keyarr[(((int) ((long) -960682969 ^ -960682975)))] = (char) (((int) ((long) -865749838 ^ -865749821)));
        keyarr[(((int) ((long) 826019628 ^ 826019627)))] = (char) (((int) ((long) -1773071966 ^ -1773071900)));
        keyarr[(((int) ((long) -1065767684 ^ -1065767692)))] = (char) (((int) ((long) -1993990976 ^ -1993991007)));
        char[] ks = keyarr;
        StringBuilder dst = new StringBuilder();
        for (int i = (((int) ((long) -1182712989 ^ -1182712989))); i < source.length(); i++) {
            dst.append((char) (source.charAt(i) ^ ks[i % ks.length]));
        }
        return dst.toString();
    }

}
