/*
 * Builds a fresh Netty pipeline for each accepted channel: optional TLS, then HTTP request
 * decoding, chunk aggregation, response encoding and a new ServerHandler. useSSL and hostname must
 * be set before channels are accepted.
 */
package org.valrotor.server;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;

public class ServerPipelineFactory implements ChannelPipelineFactory {

    public boolean useSSL = false;

    public String hostname = null;

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        ChannelPipeline pipeline = Channels.pipeline();

        if(useSSL) {
            TimedLog.println("STARTING SECURE PIPELINE " + hostname);

            // TLS 1.3 and forward-secret TLS 1.2 AEAD suites, for RSA and EC keys
            String[] cipherSuites = new String[] {
                    "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384", "TLS_CHACHA20_POLY1305_SHA256",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256"
            };

            // The GnLocal context is the default, and only the hostname "GnSelf" selects the other
            // one; hostname must be non-null when useSSL is set.
            SSLContext sslContext = Server.sslContextGnLocal;

            if(hostname.equals("GnSelf")) {
                sslContext = Server.sslContextGnSelf;
            }

            SSLEngine sslEngine = sslContext.createSSLEngine();

            // Server mode, so this side answers the handshake with its own certificate.
            sslEngine.setUseClientMode(false);

            sslEngine.setEnabledCipherSuites(cipherSuites);

            // Added first, so bytes are decrypted before the HTTP decoder sees them.
            pipeline.addLast("ssl", new SslHandler(sslEngine));
        } else {
            TimedLog.println("STARTING INSECURE PIPELINE");
        }

        // Limits: an initial line of up to 16 MiB, headers up to 8192 bytes and chunks up to 8192
        // bytes.
        pipeline.addLast("decoder", new HttpRequestDecoder(16*1024*1024, 8192, 8192));
        // Joins a chunked body into one message of at most 65536 bytes before the handler gets it.
        pipeline.addLast("aggregator", new HttpChunkAggregator(65536));
        pipeline.addLast("encoder", new HttpResponseEncoder());

        // Each channel gets its own handler instance.
        pipeline.addLast("handler", new ServerHandler());

        return pipeline;
    }
}
