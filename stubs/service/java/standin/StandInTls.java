package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * TLS for the stand-in service: one self-signed certificate per JVM with every host name of the hosts file
 * (stubs/service/hosts, the file given to -Djdk.net.hosts.file) as subject alternative names, made at run time and
 * made the JVM's trust: SSLContext.setDefault and the HttpsURLConnection defaults (OkHttp, ExoPlayer, Glide), and a
 * PKCS12 trust store named by javax.net.ssl.trustStore, which SSLContext.getInstance("Default") reads
 * (AndroidAsync/Ion: AsyncSSLSocketWrapper's static defaultSSLContext).
 */
final class StandInTls {

    private static SSLSocketFactory server;

    /** The server side (key and certificate) for MockWebServer.useHttps; makes and installs the trust once. */
    static synchronized SSLSocketFactory serverSocketFactory() throws IOException {
        if (server == null) {
            HeldCertificate.Builder builder = new HeldCertificate.Builder()
                    .commonName("stand-in service")
                    .duration(30, TimeUnit.DAYS)
                    .addSubjectAlternativeName("127.0.0.1");
            for (String host : hostNames()) builder.addSubjectAlternativeName(host);
            HeldCertificate certificate = builder.build();
            try {
                SSLContext context = tlsContext();
                context.init(new KeyManager[]{new HandshakeCertificates.Builder().heldCertificate(certificate).build().keyManager()}, null, null);
                server = context.getSocketFactory();
            } catch (Exception e) {
                throw new IOException("cannot make the stand-in's TLS context", e);
            }
            trust(certificate);
        }
        return server;
    }

    /**
     * Conscrypt's TLS where it is on the class path: Robolectric puts the Conscrypt provider first, and SunJSSE set up
     * after that fails (its EC groups come from Conscrypt's AlgorithmParameters, which lack binary curves).
     */
    private static SSLContext tlsContext() throws Exception {
        try {
            return SSLContext.getInstance("TLS", (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null));
        } catch (ClassNotFoundException e) {
            return SSLContext.getInstance("TLS");
        }
    }

    /** The host names of the hosts file: the one jdk.net.hosts.file names, else stubs/service/hosts. */
    static Set<String> hostNames() throws IOException {
        String file = System.getProperty("jdk.net.hosts.file", "stubs/service/hosts");
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(Path.of(file))) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) names.add(parts[i]);
        }
        return names;
    }

    private static void trust(HeldCertificate certificate) throws IOException {
        try {
            X509TrustManager trust = new HandshakeCertificates.Builder()
                    .addTrustedCertificate(certificate.certificate()).build().trustManager();
            // A plain (not extended) trust manager: chains only; the clients check host names themselves
            X509TrustManager chains = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    trust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    trust.checkServerTrusted(chain, authType);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return trust.getAcceptedIssuers();
                }
            };
            SSLContext context = tlsContext();
            context.init(null, new TrustManager[]{chains}, null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("stand-in", certificate.certificate());
            File file = File.createTempFile("stand-in-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "stand-in".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IOException("cannot install the stand-in certificate", e);
        }
    }
}
