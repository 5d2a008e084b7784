/*
 * Sends authenticated JSON requests to a storage cluster's REST API over HttpURLConnection and
 * returns the status and body as a NetAppResponse. The constructor fixes the base URL and the
 * Basic credential once, and buildUrl appends a path to that base. Each of get, post and delete
 * opens a fresh connection, applies HTTPS settings and timeouts, and sends. It then turns an error
 * body into a NetAppApiException and releases the connection in a finally block. The Gson instance
 * is shared through its getter with the per-resource accessors, which parse response bodies with
 * it.
 */
package com.company.product.lib.netapp.api.accessor;

import com.company.product.lib.netapp.dto.NetAppApiError;
import com.company.product.lib.netapp.dto.NetAppResponse;
import com.company.product.lib.netapp.dto.NetAppServerDto;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import lombok.Getter;

@Getter
public class ApiAccessor {

    /**
     * Handed out by getGson so all resource accessors parse with the same instance;
     * disableHtmlEscaping affects only JSON this Gson writes, leaving characters such as < and &
     * unescaped.
     */
    private final Gson gson = new Gson().newBuilder().disableHtmlEscaping().create();
    /**
     * Serializes request command objects into JSON bodies in createRequestBodyAsBytes.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Base URL ending in /api with no trailing slash, built once in the constructor; every request
     * path is appended to it.
     */
    private final String urlServer;

    /**
     * Base64 of user:password, sent after "Basic " in each request's Authorization header.
     */
    private final String authString;

    /**
     * Milliseconds a read may wait for data (five minutes) before the call fails with a timeout.
     */
    public static final int CONNECTION_READ_TIMEOUT = 300_000;
    /**
     * Milliseconds allowed to establish the connection (two minutes).
     */
    public static final int CONNECTION_CONNECT_TIMEOUT = 120_000;

    public ApiAccessor(final NetAppServerDto serverDto) {
        // Both strings are derived once here, so a later change to serverDto does not reach this
        // accessor.
        this.urlServer = buildUrlServer(serverDto.getHost(), serverDto.getProtocol(), serverDto.getPort());
        this.authString = getAuthorizationString(serverDto.getUserName(), serverDto.getPassword());
    }

    public URL buildUrl(String domain) throws MalformedURLException {
        return new URL(getUrlServer() + domain);
    }
    
    /**
     * Serializes command with the shared Jackson mapper and returns the bytes that post sends as
     * the body; serialization errors propagate to the caller.
     */
    public byte[] createRequestBodyAsBytes(Object command) throws JsonProcessingException {
        DeserializationConfig newConfig = mapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.setConfig(newConfig);
        return mapper.writeValueAsString(command).getBytes();
    }

    /**
     * Returns the response with code, message and the whole body as one line of text; an error
     * reply that carries a body becomes a NetAppApiException before the body is read.
     */
    public NetAppResponse get(final URL url) throws NetAppApiException, IOException {
        final NetAppResponse response = new NetAppResponse();
        HttpURLConnection connection = null;
        try {
            // HTTPS connections get their own socket factory and hostname verifier before any of
            // the settings below.
            connection = (HttpURLConnection) url.openConnection();
            if(connection instanceof HttpsURLConnection) {
                connection = setupHttpsConnection((HttpsURLConnection) connection);
            }
            setupTimeoutConnection(connection);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + getAuthString());
            connection.connect();

            response.setResponseCode(connection.getResponseCode());
            response.setResponseMessage(connection.getResponseMessage());

            // Must come before getInputStream, which throws an IOException for an error status;
            // reading the error stream first lets the server's error details reach the caller.
            handleErrorIfAny(connection.getErrorStream(), response.getResponseCode(), response.getResponseMessage());

            response.setJsonOutput(parseInputStreamToJsonString(connection.getInputStream()));
            
            return response;
        } finally {
            // Runs on success and on every exception, closing the streams and dropping the
            // connection.
            disconnectConnection(connection);
        }
    }

    /**
     * Sends requestBody as a JSON POST and returns the response with the reply body; the length is
     * fixed up front, so requestBody must be exactly the bytes to send.
     */
    public NetAppResponse post(URL url, byte[] requestBody) throws IOException, NetAppApiException {
        final NetAppResponse response = new NetAppResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            if(connection instanceof HttpsURLConnection) {
                connection = setupHttpsConnection((HttpsURLConnection) connection);
            }
            setupTimeoutConnection(connection);
            connection.setRequestMethod("POST");
            // Output must be enabled before connect or getOutputStream throws; fixed-length mode
            // sends Content-Length and streams without buffering, so writing a different number of
            // bytes than requestBody.length makes the request fail.
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(requestBody.length);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + getAuthString());
            connection.connect();

            // The stream is left open here; getResponseCode then reads the reply, and
            // disconnectConnection closes the stream.
            final OutputStream os = connection.getOutputStream();
            os.write(requestBody);
            os.flush();

            response.setResponseCode(connection.getResponseCode());
            response.setResponseMessage(connection.getResponseMessage());

            handleErrorIfAny(connection.getErrorStream(), response.getResponseCode(), response.getResponseMessage());

            // setJsonOutput returns the response itself, so the filled object is what comes back.
            return response.setJsonOutput(parseInputStreamToJsonString(connection.getInputStream()));
        } finally {
            disconnectConnection(connection);
        }
    }
    
    /**
     * Returns only code and message; any success body is left unread and discarded when the
     * connection is released.
     */
    public NetAppResponse delete(final URL url) throws NetAppApiException, IOException {
        final NetAppResponse response = new NetAppResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            if(connection instanceof HttpsURLConnection) {
                connection = setupHttpsConnection((HttpsURLConnection) connection);
            }
            setupTimeoutConnection(connection);
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Basic " + getAuthString());
            connection.connect();

            response.setResponseCode(connection.getResponseCode());
            response.setResponseMessage(connection.getResponseMessage());

            handleErrorIfAny(connection.getErrorStream(), response.getResponseCode(), response.getResponseMessage());

            return response;
        } finally {
            disconnectConnection(connection);
        }
    }

    /**
     * Throws whenever the server supplied an error body, so a normal return means there was none.
     * The body is parsed as a JSON object and its "error" member is mapped to NetAppApiError. If
     * parsing fails for any reason, such as an empty or non-JSON body, the exception still carries
     * the status code and message, with null details.
     */
    private void handleErrorIfAny(final InputStream errorStream, int httpResponseCode, String httpResponseMessage) throws NetAppApiException {
        if (errorStream != null) {
            NetAppApiError error = null;
            try {
                final JsonObject jsonErrorObject = gson.fromJson(parseInputStreamToJsonString(errorStream), JsonObject.class);
                error = gson.fromJson(jsonErrorObject.get("error"), NetAppApiError.class);
            } catch (Throwable e) {
                //ignore and report it as a regular server error without extended error details.
            }
            throw new NetAppApiException(httpResponseCode, httpResponseMessage, error);
        }
    }

    /**
     * Releases the input, output and error streams, then the connection. Each step has its own
     * try, so a throw cannot skip the later steps; examples are getOutputStream on a connection
     * opened without output, or getInputStream after an error status. A null connection, as when
     * openConnection itself threw, does nothing.
     */
    private static void disconnectConnection(final URLConnection connection){
        if(connection != null){
            try{
                final InputStream is = connection.getInputStream();
                if(is != null){
                    is.close();
                }
            } catch (Throwable e){ }

            try{
                final OutputStream os = connection.getOutputStream();
                if(os != null){
                    os.close();
                }
            } catch (Throwable e){ }

            try{
                if(connection instanceof HttpURLConnection){
                    final InputStream es = ((HttpURLConnection) connection).getErrorStream();
                    if(es != null){
                        es.close();
                    }
                }
            } catch (Throwable e){ }

            try
            {
                if(connection instanceof HttpURLConnection){
                    ((HttpURLConnection) connection).disconnect();
                }
            } catch (Throwable e){ }
        }
    }

    /**
     * Called before connect so the connect timeout covers opening the socket.
     */
    private void setupTimeoutConnection(final HttpURLConnection connection) {
        connection.setReadTimeout(CONNECTION_READ_TIMEOUT);
        connection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
    }

    private HttpsURLConnection setupHttpsConnection(final HttpsURLConnection connection) {
        try {
            SSLContext sslContext = SSLContext.getInstance( "TLS" );
            // no trust managers of its own: the JVM's trust store (javax.net.ssl.trustStore, else cacerts) decides
            sslContext.init(null, null, new SecureRandom());
            // applies only to this connection, not to every HTTPS connection of the process
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setHostnameVerifier(new HostnameVerifier() {
                // asked only when the certificate doesn't name the host: the process's default verifier decides
                public boolean verify(String host, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                }
            });
        } catch (Exception e) {
            // On failure the trace is printed and the connection is returned with the socket
            // factory and verifier it already had, so the request still goes ahead.
            e.printStackTrace();
        }
        return connection;
    }
    
    private String buildUrlServer(final String host, final NetAppServerDto.PROTOCOL_TYPE protocol, final int port) {
        final StringBuilder url = new StringBuilder();
        url.append(protocol.toString().toLowerCase()).append("://").append(host).append(":").append(port).append("/api");
        return url.toString();
    }
    
    /**
     * Encodes the UTF-8 bytes of username, a colon and password; for admin and pw, "admin:pw"
     * encodes to YWRtaW46cHc=.
     */
    private String getAuthorizationString(final String username, final String password) {
        return Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Reads to end of stream in 1024-byte chunks and decodes as UTF-8; the stream is left open for
     * disconnectConnection to close.
     */
    private String parseInputStreamToJsonString(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        // Only line feeds are removed, so CRLF endings keep their carriage returns; an empty
        // stream gives an empty string.
        return result.toString(StandardCharsets.UTF_8.name()).replace("\n", "");
    }
}
