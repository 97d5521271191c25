/*
 * Creates TLS sockets for Apache HttpClient from this class's own SSLContext, which the overriding
 * createSocket methods use in place of the context the superclass builds from the given
 * truststore.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {

    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustAllSocketFactory(KeyStore truststore)
        throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
    
        super(truststore);

        // Null arguments make JSSE use the default key managers, the default trust managers and a
        // default random source.
        sslContext.init(null, null, null);
    }


    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
    
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The superclass host name verifier checks the host against the socket's certificate and
        // throws an IOException on a mismatch, so the socket is returned only after it passes.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

}
