package org.valrotor.server;

/**
 * The second part of the PKCS12 key material for the SSL ports. The key material is not part of
 * this source, so both arrays are empty and the SSL ports bind but can't complete a handshake.
 */
public class PipelineContextAdditional {

    public static final byte[] wildcardGnLocal = new byte[0];
    public static final byte[] wildcardGnSelf = new byte[0];
}
