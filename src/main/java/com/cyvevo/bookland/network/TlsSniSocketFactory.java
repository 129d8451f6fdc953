/*
 * Layers TLS over a plain TCP socket for the Apache HTTP client. connectSocket binds and connects
 * the plain socket using the connection and read timeouts from the HttpParams. It then hands the
 * socket to createSocket(plain, ...), which wraps it in an SSL socket, sends the host as its only
 * server name, runs the handshake and checks the session's certificate against the host name.
 */
package com.cyvevo.bookland.network;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.SNIHostName;

import java.util.Collections;

/**
 * HTTPS sockets that name the host they connect to (TLS server name indication), so servers that
 * hold several certificates on one address answer with the right one. The certificate is checked
 * against the platform's trust store and its name against the host.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory {

	private final SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	@Override
	public Socket createSocket() throws IOException {
		return new Socket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		// Reuses the socket the client passes in; otherwise a new, unconnected one from
		// createSocket().
		Socket plain = sock != null ? sock : createSocket();
		if (localAddress != null || localPort > 0) {
			// A negative local port becomes 0, so the system picks a free port; a null address
			// binds to the wildcard address.
			plain.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		try {
			plain.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		} catch (SocketTimeoutException e) {
			// Rethrown as ConnectTimeoutException so the HTTP client sees a connect timeout rather
			// than a read timeout.
			throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
		}
		plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return createSocket(plain, host, port, true);
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return sock instanceof SSLSocket;
	}

	@Override
	public Socket createSocket(Socket plain, String host, int port, boolean autoClose) throws IOException,
			UnknownHostException {
		SSLSocket ssl = (SSLSocket) sslSocketFactory.createSocket(plain, host, port, autoClose);
		SSLParameters sslParameters = ssl.getSSLParameters();
		// Replaces any server names already in the parameters with just this host.
		sslParameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
		ssl.setSSLParameters(sslParameters);
		// The handshake runs here so that getSession() below holds the peer's certificate.
		ssl.startHandshake();
		// On a name mismatch the socket is closed before throwing; because connectSocket passes
		// autoClose true, this also closes the plain socket.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
			ssl.close();
			throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
		}
		return ssl;
	}
}
