/*
 * execute is synchronized on the class, so within this process two receipts never read the same
 * previous signature before either has stored its own. getKeyPair makes the key pair once and
 * reuses it afterwards. The result carries the signature, the signature it chained to and the
 * public key, which is all a verifier needs to check one link of the chain.
 */
package org.valrotor.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.simple.JSONObject;

/**
 * Signs receipts in a chain: each signature covers the receipt's data and the previous signature.
 * The key pair and the last signature are kept in files under Server.filePath.
 */
public class FiscalizationFranceController {

    /**
     * A missing data field returns a result holding only "error"; nothing is signed and the chain
     * file is left as it is. A failure to read or write any of the files throws to the caller.
     */
    static synchronized JSONObject execute(JSONObject json) throws Exception {
        JSONObject result = new JSONObject();

        if (!json.containsKey("data")) {
            result.put("error", "data is required");
            return result;
        }

        KeyPair keyPair = getKeyPair();
        Path lastSignatureFile = Paths.get(Server.filePath + "fiscalization_france_last_signature");
        // The first receipt chains to an empty string. Example: with no file, data "r1" signs
        // "r1,"; the next receipt "r2" then signs "r2," followed by r1's Base64 signature.
        String previousSignature = Files.exists(lastSignatureFile) ? Files.readString(lastSignatureFile) : "";

        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(keyPair.getPrivate());
        signature.update((json.get("data") + "," + previousSignature).getBytes(StandardCharsets.UTF_8));
        String newSignature = Base64.getUrlEncoder().encodeToString(signature.sign());

        // Each call overwrites the file, so it only ever holds the latest signature, and the next
        // call chains to that one.
        Files.writeString(lastSignatureFile, newSignature);

        result.put("signature", newSignature);
        result.put("previous_signature", previousSignature);
        result.put("public_key", Server.encodeBase64ToString(keyPair.getPublic().getEncoded()));
        return result;
    }

    /**
     * Makes an EC P-256 key pair on first use and reads it from its files afterwards.
     */
    private static KeyPair getKeyPair() throws Exception {
        Path privateKeyFile = Paths.get(Server.filePath + "fiscalization_france_private_key");
        Path publicKeyFile = Paths.get(Server.filePath + "fiscalization_france_public_key");

        // If either file is missing, a new pair is generated and both files are overwritten.
        if (!Files.exists(privateKeyFile) || !Files.exists(publicKeyFile)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();

            // The public key is stored as its X.509 encoding and the private key as its PKCS#8
            // encoding, the forms that the specs below read back.
            Files.write(publicKeyFile, keyPair.getPublic().getEncoded());
            Files.write(privateKeyFile, keyPair.getPrivate().getEncoded());
            return keyPair;
        }

        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        return new KeyPair(
                keyFactory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicKeyFile))),
                keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(privateKeyFile))));
    }
}
