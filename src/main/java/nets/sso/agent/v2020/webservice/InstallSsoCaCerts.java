/*
 * Records the certificate chain an HTTPS server presents and saves it into a keystore file named
 * 'ssocacerts' in the user's home directory. install reduces the URL to a host and port and loads
 * a base keystore, either from the bytes cached by SsoCaCerts or from the Java runtime's 'cacerts'
 * file. It then calls doHandshake, which fills two Ref holders with the loaded keystore and the
 * chain captured by SavingTrustManager. install adds that chain to the keystore, writes the file,
 * and refreshes SsoCaCerts so later callers see the new contents.
 */
package nets.sso.agent.v2020.webservice;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import nets.sso.agent.v2020.common.logging.SsoLogger;
import nets.sso.agent.web.v2020.common.util.Ref;
import nets.sso.agent.v2020.common.util.Utility;
import nets.sso.agent.web.v2020.conf.AgentConf;

/**
 * Adds the certificate chain of an HTTPS server to the 'ssocacerts' keystore.
 */
public class InstallSsoCaCerts {

    /**
     * Keystore password used whenever the caller passes a null or empty password; it must match
     * the password of the keystore being loaded or KeyStore.load fails.
     */
    private static final String defaultPassword = "changeit";

    public static void install(String url, String password) throws Exception {
        if (Utility.isNullOrEmpty(url)) {
            return;
        }
        url = url.toLowerCase();
        if (url.startsWith("http://")) {
            return;
        }
        url = url.substring(8);
        if (url.indexOf("/") >= 0) {
            url = url.substring(0, url.indexOf("/"));
        }
        String[] hostAndPort = url.split(":");
        String host = hostAndPort[0];
        // A URL without a port gets 443. "host.example:8443" splits into host "host.example" and
        // port 8443, and a non-numeric port throws NumberFormatException.
        int port = hostAndPort.length == 1 ? 443 : Integer.parseInt(hostAndPort[1]);

        String effectivePassword = Utility.isNullOrEmpty(password) ? defaultPassword : password;
        char[] passPhrase = effectivePassword.toCharArray();
        final char SEP = File.separatorChar;

        final Ref<X509Certificate[]> chainRef = new Ref<>(null);
        final Ref<KeyStore> keyStoreRef = new Ref<>(null);
        InputStream in;
        if (SsoCaCerts.getInstance() != null && SsoCaCerts.getInstance().getBytesSsoCaCerts() != null) {
            in = new ByteArrayInputStream(SsoCaCerts.getInstance().getBytesSsoCaCerts());
            // A successful handshake means the cached keystore already trusts the server, so
            // nothing is written. On failure the captured chain is added to the cached keystore
            // below.
            if (doHandshake(in, passPhrase, host, port, chainRef, keyStoreRef)) {
                return;
            }
        } else {
            SsoLogger.log(AgentConf.LogLevel.DEBUG, "The 'ssocacerts' file does not exist, so creation starts.", null);
            // cacerts location in a JDK-style layout
            File pathJDK = new File(System.getProperty("java.home") + SEP + "lib" + SEP + "security");
            File jdkCaCertsFile = new File(pathJDK, "cacerts");
            if (!jdkCaCertsFile.isFile()) {
                // cacerts location under a nested jre directory
                File pathJRE = new File(System.getProperty("java.home") + SEP + "jre" + SEP + "lib" + SEP + "security");
                jdkCaCertsFile = new File(pathJRE, "cacerts");
                // If neither location holds a cacerts file, install returns without writing any
                // keystore.
                if (!jdkCaCertsFile.isFile()) {
                    SsoLogger.log(AgentConf.LogLevel.ERROR, "Cant not find 'cacerts' file on Java-System.", null);
                    return;
                }
            }
            SsoLogger.log(AgentConf.LogLevel.DEBUG, "Found the'cacerts' file in Java-System referenced by WAS.(" + jdkCaCertsFile.getAbsolutePath() + ")", null);
            in = new FileInputStream(jdkCaCertsFile);
            // The result is ignored here, so the base keystore plus any captured chain is always
            // written as a new file.
            doHandshake(in, passPhrase, host, port, chainRef, keyStoreRef);
        }

        final File ssoCaCertsFile = new File(System.getProperty("user.home") + SEP + "ssocacerts");
        SsoLogger.log(AgentConf.LogLevel.DEBUG, "Specifies the ssocacerts(" + ssoCaCertsFile.getAbsolutePath() + ") file to be generated.", null);
        // Dump out certificate chain
        OutputStream out = new FileOutputStream(ssoCaCertsFile);

        boolean deleteFile = false;
        // The chain stays null when the handshake failed before the server's certificates were
        // checked, for example when the connection was refused.
        if (null != chainRef.get()) {
            for (int i = 0; i < chainRef.get().length; i++) {
                X509Certificate cert = chainRef.get()[i];

                // Aliases are the host plus a 1-based position, e.g. "host.example-1" for the
                // leaf. A later run for the same host therefore reuses the same aliases, and
                // KeyStore replaces those entries.
                String alias = host + "-" + (i + 1);
                keyStoreRef.get().setCertificateEntry(alias, cert);

                SsoLogger.log(AgentConf.LogLevel.DEBUG, cert.toString(), null);
                SsoLogger.log(AgentConf.LogLevel.DEBUG, "Added certificate to keystore 'ssocacerts' using alias '" + alias + "'", null);
            }
        } else {
            deleteFile = true;
            SsoLogger.log(AgentConf.LogLevel.ERROR, "There is no chain information in the certificate provided by the server.", null);
        }
        // The keystore is written even without a chain. The deleteFile flag then removes the file
        // so no keystore without the server's certificates is left behind.
        keyStoreRef.get().store(out, passPhrase);
        out.close();
        if (deleteFile && ssoCaCertsFile.exists()) {
            try {
                SsoLogger.log(AgentConf.LogLevel.DEBUG, "A Try to delete the file(" + ssoCaCertsFile.getAbsolutePath() + ").", null);
                ssoCaCertsFile.delete();
                SsoLogger.log(AgentConf.LogLevel.DEBUG, "Deleted.", null);
            } catch (Exception e) {
                SsoLogger.log(AgentConf.LogLevel.ERROR, "(" + ssoCaCertsFile.getAbsolutePath() + ") file cannot be deleted. " + e.getMessage(), null);
            }
        }
        // When no instance exists, getInstance is called again; otherwise the existing instance is
        // asked to reload.
        if (SsoCaCerts.getInstance() == null) {
            SsoCaCerts.getInstance();
        } else {
            SsoCaCerts.getInstance().reload();
        }
    }

    /**
     * Loads the keystore from the stream with the passphrase and closes the stream. A wrong
     * passphrase throws out of this method. It builds a TLS context whose only trust manager
     * checks against that keystore, connects, and handshakes. It returns true only if the
     * handshake completes, meaning the keystore already trusts the server, and false on any
     * failure. Both outcomes store whatever chain the server sent.
     */
    private static boolean doHandshake(InputStream in, char[] passphrase, String host, int port, Ref<X509Certificate[]> chainRef, Ref<KeyStore> keyStoreRef) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(in, passphrase);
        in.close();
        SSLContext sslContext = null;
        // Fall back through older protocols when a newer one is unavailable
        try {
            sslContext = SSLContext.getInstance("TLSv1.2");
        } catch (Exception e) {
            try {
                sslContext = SSLContext.getInstance("TLSv1.1");
            } catch (Exception e1) {
                try {
                    sslContext = SSLContext.getInstance("TLS1");
                } catch (Exception e2) {
                    try {
                        sslContext = SSLContext.getInstance("TLS");
                    } catch (Exception e3) {
                        System.out.println(e3.getMessage());
                        sslContext = SSLContext.getInstance("SSLv3");
                    }
                }
            }
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        // Only the first trust manager from the factory is used, cast to the X509 type that
        // SavingTrustManager wraps.
        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
        sslContext.init(null, new TrustManager[] { tm }, null);
        SSLSocketFactory factory = sslContext.getSocketFactory();
        // Set before connecting so the caller can add certificates to this keystore even when the
        // handshake fails.
        keyStoreRef.set(keyStore);

        try {
            SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
            // Reads, including the handshake, wait at most 20 seconds.
            socket.setSoTimeout(20000);
            socket.startHandshake();
            socket.close();
            chainRef.set(tm.chain);
            return true;
        } catch (Throwable e) {
            SsoLogger.log(AgentConf.LogLevel.WARNING, e.toString(), null);
            chainRef.set(tm.chain);
            return false;
        }
    }

    /**
     * Wraps a trust manager and keeps a copy of the server chain passed to checkServerTrusted, so
     * doHandshake can read it after the handshake.
     */
    public static class SavingTrustManager implements X509TrustManager {

        private final X509TrustManager tm;

        /**
         * Stays null until the server presents certificates during a handshake.
         */
        private X509Certificate[] chain;

        SavingTrustManager(X509TrustManager tm) {
            this.tm = tm;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Storing the chain before delegating matters: the delegate throws for an untrusted
            // server, and the chain would otherwise be lost.
            this.chain = chain;
            tm.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

}
