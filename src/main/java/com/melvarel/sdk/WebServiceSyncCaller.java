/*
 * Performs one blocking HTTP request to the web service and turns its outcome into callback calls.
 * executeCall signs the full URL and method into a bearer token, opens the connection, writes
 * either a JSON string or a multipart JPEG body, reads the response text and returns it, along
 * with the status, the origin and any caught exception, in a CallReturn. afterExecute must then be
 * called with that result: it builds a log line from the status and calls onError when an
 * exception was caught and onSuccess otherwise.
 */
package com.melvarel.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

class WebServiceSyncCaller
{
    private final SMCallback callback;
    /**
     * Path appended to WEB_SERVICE_URL; it appears both in the signed token and in the opened URL.
     */
    String endPoint;

    /**
     * The URL, stream, JSON and cryptography factories are separate methods, so a subclass can
     * substitute them.
     */
    URL getURL(String url) throws IOException
    {
        return new URL(url);
    }

    BufferedOutputStream getBufferedOutputStream(OutputStream stream)
    {
        return new BufferedOutputStream(stream);
    }

    DataOutputStream getDataOutputStream(OutputStream stream)
    {
        return new DataOutputStream(stream);
    }

    JSONObject getJSONObject(String returnMessage) throws Exception
    {
        return new JSONObject(returnMessage);
    }

    CryptographyHelper getCryptographyHelper()
    {
        return new CryptographyHelper();
    }

    WebServiceSyncCaller(String endPoint, SMCallback callback)
    {
        this.callback = callback;
        this.endPoint = endPoint;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    void setUserAgent(Context context) {
        // Fills the shared user agent only when it is null or empty and the device runs
        // JELLY_BEAN_MR2 or later; after a failure it is set to empty, so the next call tries
        // again.
        if ((SMManager.userAgent == null || SMManager.userAgent.isEmpty()) && DeviceManager.getAndroidVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // generate default user agent
            try
            {
                SMManager.userAgent = WebSettings.getDefaultUserAgent(context);
            }
            catch(Exception ex)
            {
                SMLog.e("SM_SDK","An error occured while trying to retrieve the user agent", ex);
                SMManager.userAgent = "";
            }
        }
    }
    protected CallReturn executeCall(Object... message)
    {
        // Positions in the varargs, matching the order genericCall passes: method, content,
        // origin, variablePart, device segment, context.
        int METHOD = 0;
        int CONTENT = 1;
        int ORIGIN = 2;
        int PARAMS = 3;
        int DEVICE_ID = 4;
        int CONTEXT = 5;

        // Multipart boundary; it appears in the Content-Type header and delimits the file part in
        // the body.
        String BOUNDARY = "-V2ymHxYz9876-";
        String TWO_HYPHENS = "--";
        String LINE_END = "\r\n";

        HttpURLConnection oConnexion = null;
        CallReturn callReturn = new CallReturn();
        String method = (String) message[METHOD];
        String variablePart = (String) message[PARAMS];
        String deviceId = (String) message[DEVICE_ID];

        CryptographyHelper cryptographyHelper = getCryptographyHelper();
        // The token is signed over the same URL string that getHttpURLConnection opens,
        // WEB_SERVICE_URL + endPoint + deviceId + variablePart, plus the method, so any change to
        // how one is built has to be made in both places.
        String jsonWebToken = cryptographyHelper.getJsonWebToken(SMManager.SECURITY_PRIVATE_KEY, SMManager.SECURITY_PUBLIC_KEY, SMManager.WEB_SERVICE_URL + endPoint + deviceId + variablePart, method);

        // connect
        try
        {
            setUserAgent((Context)message[CONTEXT]);
            oConnexion = getHttpURLConnection(variablePart, deviceId);
            // Output is enabled only for POST and PUT. A GET with an empty body opens no output stream.
            oConnexion.setDoOutput(method.equals("POST") || method.equals("PUT"));
            // on spécifie que l'on utilise la méthode POST * same for PUT,GET..
            oConnexion.setRequestMethod(method);
            // on ajoute all header
            oConnexion.setRequestProperty("x-melvarel-sdk-version", "3.4.0");
            oConnexion.setRequestProperty("Authorization", "bearer " + jsonWebToken);
            oConnexion.setRequestProperty("User-Agent", SMManager.userAgent);

            oConnexion.setUseCaches(false);

            OutputStream outputStream;
            // si message json
            if (message[CONTENT] instanceof String)
            {

                // écriture des données dans la requête
                oConnexion.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // An empty string writes no body, though the JSON Content-Type header is still
                // set.
                String content = (String) message[CONTENT];
                if (!TextUtils.isEmpty(content))
                {
                    byte[] data = content.getBytes("UTF-8");
                    // The fixed length is the UTF-8 byte count, not the character count: "é" is
                    // one character but two bytes.
                    oConnexion.setFixedLengthStreamingMode(data.length);
                    outputStream = getBufferedOutputStream(oConnexion.getOutputStream());
                    outputStream.write(data);
                    outputStream.flush();
                    outputStream.close();
                }
            }
            else if (message[CONTENT] instanceof byte[])
            {
                // ENVOIE DE MEDIA

                String fileName = "UploadedFile.jpg";

                // Zero requests the default chunk size, so the body length need not be known in
                // advance.
                oConnexion.setChunkedStreamingMode(0);

                // Set request Header
                oConnexion.setRequestProperty("ENCTYPE", "multipart/form-data");
                oConnexion.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + BOUNDARY);
                oConnexion.setRequestProperty("uploaded_file", fileName);

                // Reached only for a byte array; content of any other type, including null, writes
                // no body.
                byte[] data = (byte[]) message[CONTENT];

                if (data != null)
                {
                    DataOutputStream dos = getDataOutputStream(getBufferedOutputStream(oConnexion.getOutputStream()));

                    // The body is one part: the opening boundary line, disposition and type
                    // headers, a blank line, the raw bytes, then a line end and the closing
                    // boundary with trailing hyphens.
                    dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END);
                    dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + fileName + "\"" + LINE_END);
                    dos.writeBytes("Content-type: image/jpeg" + LINE_END);
                    dos.writeBytes(LINE_END);
                    dos.write(data, 0, data.length);
                    dos.writeBytes(LINE_END);
                    dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END);
                    dos.flush();
                    dos.close();
                }
            }

            // récupère la réponse du serveur
            BufferedReader in = new BufferedReader(new InputStreamReader(oConnexion.getInputStream()));

            // lis la réponse ligne par ligne
            StringBuilder sb = new StringBuilder();
            // Lines are joined without separators, so a multi-line response loses its line breaks.
            String inputLine;
            while ((inputLine = in.readLine()) != null) sb.append(inputLine);
            in.close();
            callReturn.message = sb.toString();
        }
        catch (Exception e)
        {
            // Any failure while connecting, writing or reading is kept for afterExecute instead of
            // being thrown, and message then stays unset.
            callReturn.exception = e;
        }
        finally
        {
            // Origin and response code are recorded even after an exception; if getResponseCode
            // itself fails, that failure is only logged.
            callReturn.origin = (String) message[ORIGIN];

            if (oConnexion != null)
            {
                try
                {
                    callReturn.responseCode = oConnexion.getResponseCode();
                }
                catch(Exception ex)
                {
                    SMLog.e("SM_SDK", "Could not retrieve response code", ex);
                }

                try
                {
                    oConnexion.disconnect();
                }
                catch(Exception ex)
                {
                    SMLog.e("SM_SDK", "Error while disconnecting", ex);
                }
            }
        }

        return callReturn;
    }


    HttpURLConnection getHttpURLConnection(String variablePart, String deviceId) throws IOException
    {
        URL url = getURL(SMManager.WEB_SERVICE_URL + endPoint + deviceId + variablePart);
        return (HttpURLConnection) url.openConnection();
    }

    protected void afterExecute(CallReturn callReturn)
    {
        String log = "";
        String returnValue = "";
        // The body is logged only for non-empty responses below 400, and never for the security
        // key call.
        if (callReturn.message != null && !callReturn.message.equals("") && callReturn.responseCode < 400)
        {
            log += "Data received" + ((callReturn.origin != null && !callReturn.origin.equals("Get security key")) ? " (" + callReturn.message + ")" : "") + "\n";
        }

        // Only 200, 201 and unlisted codes pass the body to onSuccess; 204 and the listed error
        // codes leave returnValue empty and only add to the log.
        switch (callReturn.responseCode)
        {
            case 200:
                returnValue = callReturn.message;
                break;
            case 201:
                log += "Event inserted";
                returnValue = callReturn.message;
                break;
            case 204:
                // inapp : no content
                log += "No content";
                break;
            case 400:
            case 404:
                // 400 and 404 log the server's description field.
                log += getDescription(callReturn.message);
                break;

            case 401:
                log += "Security problem";
                break;
            case 406:
                log += "Wrong API version";
                break;

            case 500:
                if (TextUtils.isEmpty(callReturn.message))
                {
                    log += "Internal error";
                }
                else
                {
                    log += getDescription(callReturn.message);
                }
                break;

            default:
                log += callReturn.message;
                returnValue = callReturn.message;
                break;

        }

        // The choice of callback depends only on whether an exception was caught, not on the
        // status code.
        if(callReturn.exception != null)
        {
            SMLog.e("SM_SDK", String.format(Locale.ENGLISH, "Web service call (%s) error %d: %s", callReturn.origin, callReturn.responseCode, log), callReturn.exception);

            if (callback != null)
            {
                callback.onError(callReturn.responseCode, callReturn.exception);
            }
        }
        else
        {
            SMLog.d("SM_SDK", String.format("%s: %s", callReturn.origin, log));

            if (callback != null)
            {
                callback.onSuccess(returnValue);
            }
        }
    }

    /**
     * Returns "" for an empty message, invalid JSON or a missing key; {"description":"Bad id"}
     * gives "Bad id".
     */
    String getDescription(String returnMessage)
    {
        String description = "";
        if (!TextUtils.isEmpty(returnMessage))
        {
            try
            {
                JSONObject json = getJSONObject(returnMessage);
                if (json.has("description"))
                {
                    description = json.getString("description");
                }
            }
            catch (Exception e)
            {
                SMLog.e("SM_SDK", "Error parsing JSON", e);
            }
        }

        return description;
    }
}
