/*
 * Posts one protobuf-encoded request to the analysis server on a background thread and turns the
 * reply into an HTML description shown in the calling activity. doInBackground sends data[0] and
 * returns the raw response bytes, or null on any failure. onPostExecute passes the result to
 * handleResult, which either shows a failure toast or parses a Response. A CLRS response is turned
 * into text from the top two results, the stored account type and raw text resources. The text,
 * image count, backend version and timestamp are then saved to the "SeeCloud" preferences. The
 * activity field must be set before execute, since every result path uses it.
 */
package fi.quadatro.seecloud;

import proto.CloudProtocol;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.io.ByteStreams;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendHTTPPostTask extends AsyncTask<byte[], Void, byte[]> {

    /**
     * Set by sendRequest when a step throws. A non-null value makes handleResult report failure.
     */
    private Exception lastException;
    public Activity activity = null;

    /**
     * Needs at least one result, and also a second one when an account of type 1 or higher gets a
     * confidence under 75%.
     */
    private String buildDescription(CloudProtocol.Classification response) {
        String description = "";

        CloudProtocol.Result result = response.getResults(0);

        // Ordinals 0-9 are cloud types, 10 is clear sky and 11 is no detected cloud
        switch (result.getCategory().ordinal()) {
            case 10:
                description = "Clear sky, no clouds detected.<br/><br/>Try to crop and zoom closer to the cloud.";
                break;
            case 11:
                description = "Unable to detect clouds from image.<br/><br/>Try to crop and zoom closer to the cloud.";
                break;
            default:
                String cloudTypeName = cloudTypeName(result.getCategory().ordinal());

                String article = "a ";
                // Picks "an" for names starting with 'a'. For example, ordinal 3 gives "This is an
                // <b>altocumulus</b> cloud".
                if (cloudTypeName.charAt(0) == 'a') {
                    article = "an ";
                }
                description = "This is ";
                description += article;

                description += "<b>" + cloudTypeName + "</b> cloud";

                SharedPreferences prefs = activity.getSharedPreferences("SeeCloud", 0);
                int accountType = prefs.getInt("accountType", 0);
                // Account types 1 and 2 get the confidence figure and the extended text. The
                // default here is 0, so an unset type gets the short form.
                if (accountType >= 1) {
                    // The probability is truncated, not rounded. For example, 0.746 becomes 74,
                    // which is below 75 and adds the second result.
                    int certainty = (int) (result.getProbability() * 100.0);

                    description += " with " + Integer.toString(certainty) + "% confidence.";

                    if (certainty < 75) {
                        description += " It also contains elements from ";

                        CloudProtocol.Result altResult = response.getResults(1);
                        int altType = altResult.getCategory().ordinal();
                        cloudTypeName = cloudTypeName(altType);
                        // Ordinals 10 and 11 have no name in cloudTypeName, so they read "an
                        // unknown cloud family (...%)". Other types get no article, as in
                        // "elements from cumulus cloud family (20%)".
                        if (altType == 10 || altType == 11) {
                            description += "an ";
                        }
                        description += cloudTypeName + " cloud" + " family (" + Integer.toString((int) (altResult.getProbability() * 100.0)) + "%).";
                    }
                } else {
                    description += ".";
                }

                description += "<br/><br/>";
                description += loadDescription(result.getCategory().ordinal());

                if (accountType >= 1) {
                    description += "<br/>";
                    // Line breaks in the extended text become <br/> so they survive HTML
                    // rendering. The plain description is added without this conversion, so its
                    // newlines render as spaces.
                    description += loadExtendedDescription(result.getCategory().ordinal()).replaceAll("(\r\n|\n)", "<br/>");
                }

                break;

        }
        return description;
    }

    /**
     * Reads the stream line by line and ends each line with "\n". A null stream yields an empty
     * string, and a read error yields whatever was read before it.
     */
    private String readStream(InputStream is) {
        String contents = "";
        if (is != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String str;
                while ((str = reader.readLine()) != null) {
                    contents += str;
                    contents += "\n";
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return contents;
    }

    /**
     * Maps ordinals 0-9 to the longer raw text for each cloud type, in the same order as
     * cloudTypeName. Any other value returns an empty string.
     */
    private String loadExtendedDescription(int cloudType) {
        String description = "";

        switch (cloudType) {
            case 0:
                description = readStream(activity.getResources().openRawResource(R.raw.cirrus_ext));
                break;
            case 1:
                description = readStream(activity.getResources().openRawResource(R.raw.cirrocumulus_ext));
                break;
            case 2:
                description = readStream(activity.getResources().openRawResource(R.raw.cirrostratus_ext));
                break;
            case 3:
                description = readStream(activity.getResources().openRawResource(R.raw.altocumulus_ext));
                break;
            case 4:
                description = readStream(activity.getResources().openRawResource(R.raw.altostratus_ext));
                break;
            case 5:
                description = readStream(activity.getResources().openRawResource(R.raw.nimbostratus_ext));
                break;
            case 6:
                description = readStream(activity.getResources().openRawResource(R.raw.stratocumulus_ext));
                break;
            case 7:
                description = readStream(activity.getResources().openRawResource(R.raw.stratus_ext));
                break;
            case 8:
                description = readStream(activity.getResources().openRawResource(R.raw.cumulus_ext));
                break;
            case 9:
                description = readStream(activity.getResources().openRawResource(R.raw.cumulonimbus_ext));
                break;
            default:
                break;
        }

        return description;
    }

    /**
     * A parse error or a non-CLRS type goes back to handleResult with null, which shows the
     * failure toast instead of a result.
     */
    private void handleResponse(byte[] byteArray) {
        try {
            CloudProtocol.Response response = CloudProtocol.Response.parseFrom(byteArray);


            if (response.getType() == CloudProtocol.Response.Type.CLRS) {
                // In the shown code this is reached from onPostExecute, which runs on the main
                // thread, so the view can be changed directly here.
                ProgressBar progressIndicator = activity.findViewById(R.id.activity_indicator);
                progressIndicator.setVisibility(View.GONE);

                final String description = buildDescription(response.getClassification());
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        TextView textView = activity.findViewById(R.id.text_view);
                        textView.setText(Html.fromHtml(description));
                    }
                });

                SharedPreferences prefs = activity.getSharedPreferences("SeeCloud", 0);
                SharedPreferences.Editor prefsEd = prefs.edit();

                // The counter grows by one for each CLRS response. InfoActivity's reset entry sets
                // it back to 0.
                int count = prefs.getInt("analyzedImages", 0) + 1;

                prefsEd.putInt("analyzedImages", count);
                prefsEd.putString("backendVersion", response.getClassification().getBackendVersion());
                // Stored as whole seconds since the epoch, narrowed to an int.
                prefsEd.putInt("lastAnalyzedImageTime", (int) (System.currentTimeMillis() / 1000L));
                // The stored description is the HTML text, tags included.
                prefsEd.putString("lastAnalyzedImageDescription", description);

                prefsEd.apply();
            } else {
                System.out.println("Server respondend other than CLRS");
                handleResult(null);
            }

        } catch (InvalidProtocolBufferException e) {
            System.out.println("Invalid response from server: " + e.toString());
            handleResult(null);
        }
    }

    /**
     * Returns the basic text for ordinals 0-9, using the same mapping as loadExtendedDescription.
     * The clear-sky and no-cloud ordinals would return "", but buildDescription handles those
     * cases before calling this.
     */
    private String loadDescription(int cloudType) {
        String description = "";

        switch (cloudType) {
            case 0:
                description = readStream(activity.getResources().openRawResource(R.raw.cirrus));
                break;
            case 1:
                description = readStream(activity.getResources().openRawResource(R.raw.cirrocumulus));
                break;
            case 2:
                description = readStream(activity.getResources().openRawResource(R.raw.cirrostratus));
                break;
            case 3:
                description = readStream(activity.getResources().openRawResource(R.raw.altocumulus));
                break;
            case 4:
                description = readStream(activity.getResources().openRawResource(R.raw.altostratus));
                break;
            case 5:
                description = readStream(activity.getResources().openRawResource(R.raw.nimbostratus));
                break;
            case 6:
                description = readStream(activity.getResources().openRawResource(R.raw.stratocumulus));
                break;
            case 7:
                description = readStream(activity.getResources().openRawResource(R.raw.stratus));
                break;
            case 8:
                description = readStream(activity.getResources().openRawResource(R.raw.cumulus));
                break;
            case 9:
                description = readStream(activity.getResources().openRawResource(R.raw.cumulonimbus));
                break;
            default:
                break;
        }

        return description;
    }

    /**
     * Returns "unknown" for any ordinal outside 0-9, including 10 and 11.
     */
    public String cloudTypeName(int type) {
        String name = "unknown";
        switch (type) {
            case 0:
                name = "cirrus";
                break;
            case 1:
                name = "cirrocumulus";
                break;
            case 2:
                name = "cirrostratus";
                break;
            case 3:
                name = "altocumulus";
                break;
            case 4:
                name = "altostratus";
                break;
            case 5:
                name = "nimbostratus";
                break;
            case 6:
                name = "stratocumulus";
                break;
            case 7:
                name = "stratus";
                break;
            case 8:
                name = "cumulus";
                break;
            case 9:
                name = "cumulonimbus";
                break;
            default:
                break;
        }
        return name;
    }

    protected void handleResult(byte[] byteArray) {
        System.out.println("onPostExecute");
        // Failure covers an exception recorded by sendRequest. It also covers a null array with no
        // exception, such as the "Already connected" case or a rejected response handed back by
        // handleResponse.
        if (this.lastException != null || byteArray == null) {
            System.out.println(this.lastException);
            ProgressBar progressIndicator = activity.findViewById(R.id.activity_indicator);
            progressIndicator.setVisibility(View.GONE);
            CharSequence text = "Connection to server failed. Please try again later.";
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(activity.getApplication().getApplicationContext(), text, duration);
            toast.show();
        } else {
            handleResponse(byteArray);
        }
    }

    /**
     * Only data[0] is sent and any extra arrays are ignored. A call with no arrays throws inside
     * the inner try, so it records the exception and returns null.
     */
    protected byte[] sendRequest(byte[]... data) {
        String url = "http://api.service.example/analyze";
        try {
            URL urlObj = new URL(url);
            try {
                System.out.println("URL is: " + urlObj.toString());
                HttpURLConnection conn;
                try {
                    conn = (HttpURLConnection) urlObj.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestProperty("content-type", "application/x-protobuf");
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    // Waits at most 10 s to connect and 20 s for data while reading the response.
                    conn.setReadTimeout(20000);
                    conn.setConnectTimeout(10000);
                    conn.setDoInput(true);

                } catch (IllegalStateException ex) {
                    // This path returns null without setting lastException. handleResult still
                    // reports failure because the array is null.
                    Log.v("SendHTTPPostTask", "Already connected");
                    return null;
                } catch (Exception ex) {
                    Log.v("SendHTTPPostTask", ex.toString());
                    this.lastException = ex;
                    return null;
                }

                try {
                    DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                    output.write(data[0]);
                    output.flush();
                    output.close();

                    Log.v("SendHTTPPostTask", "Send finished");

                    // The body is read fully into memory before the finally block disconnects, so
                    // the returned bytes stay valid after the connection closes.
                    return ByteStreams.toByteArray(new BufferedInputStream(conn.getInputStream()));
                } catch (Exception ex) {
                    this.lastException = ex;
                    return null;
                } finally {
                    conn.disconnect();
                }
            } catch (Exception ex) {
                this.lastException = ex;
                return null;
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return null;
    }

    @Override
    protected byte[] doInBackground(byte[]... data) {
        // Runs on the AsyncTask worker thread, which keeps network access off the main thread.
        return sendRequest(data);
    }

    @Override
    protected void onPostExecute(byte[] byteArray) {
        // Runs on the main thread with the doInBackground result. That is why handleResult and
        // handleResponse can change views.
        handleResult(byteArray);
    }
}
