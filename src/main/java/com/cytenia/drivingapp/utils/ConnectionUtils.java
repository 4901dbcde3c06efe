/*
 * Builds endpoint URLs, opens HTTP connections and exchanges form-encoded requests and JSON or
 * byte replies with the server. A caller opens a connection with getConnection, writes a body with
 * post when sending data, and then reads the reply with read for JSON or readFilePart for raw
 * bytes. Both readers disconnect the connection; post does not. getParamsString form-encodes
 * parameters for both POST bodies and GET URLs and adds the IS_JSP flag. Failures reach callers as
 * a CommonException with a localized message, or as null when nothing usable came back.
 */
package com.cytenia.drivingapp.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.cytenia.drivingapp.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUtils {
    /**
     * Read from the drivingapp.server system property. The endpoint names below are appended
     * directly, so a supplied value needs a trailing slash.
     */
    public static final String SERVER_URL = System.getProperty("drivingapp.server", "https://service.example/");

    public static final String LOGIN_URL = SERVER_URL + "LoginCont";
    public static final String REGISTER_URL = SERVER_URL + "RegCont";
    public static final String EXAM_URL = SERVER_URL + "ExamCont";
    public static final String QUESTION_URL = SERVER_URL + "QuesCont";
    public static final String PAYMENT_URL = SERVER_URL + "PmntCont";
    public static final String RESULTS_URL = SERVER_URL + "ResultCont";
    public static final String REPORT_URL = SERVER_URL + "ReportCont";
    public static final String LICENSE_URL = SERVER_URL + "LicenseCont";

    /**
     * Returns null rather than throwing when the URL is malformed or opening fails. A null context
     * skips the network check, because isNetworkAvailable then reports true.
     */
    public static HttpURLConnection getConnection(Context context, String url, String reqType)
            throws CommonException
    {
        HttpURLConnection con = null;
        if (ConnectionUtils.isNetworkAvailable(context)) {
            System.out.println("Connection to url " + url);

            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod(reqType);
                con.setDoInput(true);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (context != null) {
                throw new CommonException(context.getString(R.string.error_nw_not_available));
            }
        }
        return con;
    }

    /**
     * Writes params as a UTF-8 form-encoded body; setDoOutput must come before getOutputStream.
     * The connection stays open so that read can fetch the response afterwards.
     */
    public static void post(Context context, HttpURLConnection conn, JSONObject params) throws CommonException {
        conn.setDoOutput(true);

        OutputStream os = null;
        BufferedWriter writer = null;
        try {
            os = conn.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

            writer.write(getParamsString(params));
            writer.flush();
        } catch (ConnectException e) {
            e.printStackTrace();
            throw new CommonException(context.getString(R.string.error_nw_server_not_available));
        } catch (IOException e) {
            e.printStackTrace();
            throw new CommonException(e.getMessage());
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the reply as JSON, or null when the body is empty or is not valid JSON. The finally
     * block disconnects the connection whatever happens.
     */
    public static JSONObject read(Context context, HttpURLConnection conn) throws CommonException {
        BufferedReader reader = null;
        InputStream is = null;
        StringBuilder result = new StringBuilder();
        try {
            int responseCode = conn.getResponseCode();
            System.out.println("responseCode from server IS " + responseCode);

            // Any status other than 200, for example 404, becomes a CommonException whose message
            // includes the code. It is not an IOException, so it passes the catches below
            // unchanged.
            if (responseCode == 200) {
                    is = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is));
                // Only the first line of the body is kept, so a JSON reply must fit on one line.
                String line = reader.readLine();
                if (line != null) {
                    result.append(line);
                }
            } else {
                throw new CommonException(String.format(context.getString(R.string.error_nw_data_not_available), responseCode));
            }
        } catch (ConnectException e) {
            e.printStackTrace();
            throw new CommonException(context.getString(R.string.error_nw_server_not_available));
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new CommonException(context.getString(R.string.error_nw_timout));
        } catch (IOException e) {
            e.printStackTrace();
            throw new CommonException(e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        System.out.println("result from server IS " + result.toString());
        if (result.toString().trim().length() > 0) {
            try {
                JSONObject resJson = new JSONObject(result.toString());
                // A reply carrying error_code, for example 10, becomes a CommonException that
                // holds the context, so its message is the mapped string resource.
                if (resJson.has("error_code")) {
                    throw new CommonException(context, resJson.getInt("error_code"));
                }
                return resJson;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Reads the whole body into memory in 4096-byte chunks. A status other than 200 yields an
     * empty array, while an I/O failure yields null.
     */
    public static byte[] readFilePart(HttpURLConnection con) {
        byte[] buffer;
        int bufferSize = 4096;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            int responseCode = con.getResponseCode();
            System.out.println("responseCode from server IS " + responseCode + " con.getURL().toString() " + con.getURL().toString());

            if (responseCode == 200) {
                buffer = new byte[bufferSize];

                InputStream is = con.getInputStream();
                int read;

                while ((read = is.read(buffer)) > 0) {
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A part cut off midway is no file: null, as callers take a failed download.
            return null;
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This runs on every path, including the null return.
            con.disconnect();
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Encodes every key of params as key=value pairs joined by '&', taking each value through
     * toString; null params start from an empty object. For {"id": 5} the result contains id=5 and
     * IS_JSP=false.
     */
    private static String getParamsString(JSONObject params)
    {
        if (params == null) {
            params = new JSONObject();
        }

        try {
            // The flag is put into the caller's object itself, so it remains there after the call.
            params.put("IS_JSP", String.valueOf(false));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Uri.Builder builder = new Uri.Builder();
        Iterator<String> itr = params.keys();
        try {
            String key;
            Object val;
            while(itr.hasNext()) {
                key = itr.next();
                val = params.get(key);
                builder.appendQueryParameter(key, val.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String pars = builder.build().getEncodedQuery();
        System.out.println("sending to server " + pars);
        return pars;
    }

    /**
     * Appends the encoded parameters after '?'; for example, null params turn EXAM_URL into
     * EXAM_URL + "?IS_JSP=false".
     */
    public static String createGETUrl(String serviceURL, JSONObject params)
    {
        StringBuilder urlBuilder = new StringBuilder(100);
        urlBuilder.append(serviceURL);
        urlBuilder.append("?");
        urlBuilder.append(getParamsString(params));
        return urlBuilder.toString();
    }

    /**
     * Returns true when context is null, so callers without a context skip the check. Otherwise it
     * returns true only when there is an active network that is connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        boolean isAvalible = true;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            isAvalible = ((activeNetworkInfo != null) &&
                    activeNetworkInfo.isConnectedOrConnecting());
        }
        return isAvalible;
    }
}
