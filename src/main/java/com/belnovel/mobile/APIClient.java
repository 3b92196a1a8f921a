/*
 * Posts records to a per-user endpoint of the records server and reports each record's outcome
 * back on the main thread. Every submit method wraps its input in a Submission and hands it to
 * send, which runs on one background thread, so submissions go out one at a time in the order they
 * were made. On that thread the records are posted as one JSON array, and the server's answer
 * array is matched to them by position. A single record's image is posted afterwards, and only if
 * that record was accepted. Submissions that find no network or cannot reach the server go into
 * the shared queue and wait there until processQueue runs.
 */
package com.belnovel.mobile;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.belnovel.mobile.record.Record;
import com.belnovel.util.DebugLog;
import com.belnovel.util.GsonProvider;
import com.belnovel.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * APIClient
 * <p/>
 * Sends the records of the session's user to the records server with the user's access token, and answers through
 * an APIClientListener on the main thread. What could not be sent for want of a network is queued and sent on
 * processQueue.
 */
public class APIClient
{
    /** The records server's address, without a trailing slash. */
    public static String serverUrl = "https://records.example/api";

    private static DebugLog log = new DebugLog(true);

    private final User user;
    /**
     * One worker thread runs each submission's record post, its image post and any queueing to the
     * end before the next submission starts, which keeps the queue in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Listener callbacks are posted here, so listeners run on the main thread whichever thread
     * submitted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The worker thread adds to this list and processQueue drains it from the caller's thread,
     * hence the synchronized wrapper.
     */
    private final List<Submission> queue = Collections.synchronizedList(new ArrayList<Submission>());

    APIClient(User user)
    {
        this.user = user;
    }

    public void submitRecord(Record record, APIClientListener listener)
    {
        // single is true, so respond reports only the first record, through recordResponse.
        send(new Submission(Collections.singletonList(record), null, listener, true));
    }

    public void submitRecord(Record record, Bitmap image, APIClientListener listener)
    {
        send(new Submission(Collections.singletonList(record), image, listener, true));
    }

    public void submitRecords(List<Record> records, APIClientListener listener)
    {
        // The caller's list is copied so later changes to it can't alter what is sent or how
        // answers line up by index; single is false, so respond reports through
        // multiRecordResponse.
        send(new Submission(new ArrayList<>(records), null, listener, false));
    }

    /**
     * Sends again, in order, what was queued while the server could not be reached.
     */
    public void processQueue()
    {
        List<Submission> pending;
        // The copy and the clear happen under the list's own lock, so a submission the worker adds
        // between them is neither lost nor sent twice.
        synchronized (queue)
        {
            pending = new ArrayList<>(queue);
            queue.clear();
        }
        // Each one goes back through send, so one that fails again is queued again, behind
        // anything newer, rather than dropped.
        for (Submission submission : pending)
        {
            send(submission);
        }
    }

    private void send(final Submission submission)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The network is checked on the worker thread when the submission's turn comes,
                // not when it was submitted.
                if (!NetworkStateReceiver.isNetworkAvailable(BelnovelMobile.getApplicationContext()))
                {
                    log.debug("No network: " + submission.records.size() + " record(s) queued");
                    queue.add(submission);
                    return;
                }

                final List<ServerResponse> responses;
                try
                {
                    responses = postRecords(submission.records);
                    // The media endpoint needs the id the server just gave, so the image goes only
                    // when the post produced exactly one answer and that answer succeeded.
                    if (submission.image != null && responses.size() == 1 && responses.get(0)
                                                                                      .isSuccessful())
                    {
                        // The media answer replaces the record's answer, so the listener learns
                        // whether the image went through; postMedia copies the record id into it.
                        responses.set(0, postMedia(responses.get(0).recordID, submission.image));
                    }
                }
                catch (IOException e)
                {
                    // Only an IOException queues the submission; an error status from the server
                    // becomes failure answers that are reported and not retried.
                    log.debug("Records server unreachable: " + submission.records.size() + " record(s) queued", e);
                    queue.add(submission);
                    return;
                }

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        respond(submission, responses);
                    }
                });
            }
        });
    }

    private void respond(Submission submission, List<ServerResponse> responses)
    {
        List<Record> successfulRecords = new ArrayList<>();
        List<ServerResponse> unsuccessfulRecords = new ArrayList<>();
        // Answers are matched to records by position: with 3 records and 2 answers, the third
        // record gets a made-up failure saying the server gave no answer.
        for (int i = 0; i < submission.records.size(); i++)
        {
            Record record = submission.records.get(i);
            ServerResponse response = i < responses.size() ? responses.get(i) : null;
            if (response == null)
            {
                response = new ServerResponse();
                response.activityID = record.getActivityID();
                response.errorMessage = "The records server gave no answer for this record.";
            }
            // Ties each answer to its record, because multi-record listeners receive only the
            // failed answers and need them to find the record.
            response.record = record;
            if (response.isSuccessful())
            {
                // The server's id is written into the record itself, so the record handed to the
                // listener carries it.
                record.setRecordID(response.recordID);
                successfulRecords.add(record);
            }
            else
            {
                unsuccessfulRecords.add(response);
            }
            // For a single submission only the first record's answer is reported, and the method
            // returns before the multi-record callback.
            if (submission.single)
            {
                submission.listener.recordResponse(record, response);
                return;
            }
        }
        submission.listener.multiRecordResponse(successfulRecords, unsuccessfulRecords);
    }

    private String recordsUrl() throws IOException
    {
        // Each id is URL-encoded into the path, giving
        // serverUrl/organizations/{org}/users/{user}/records; postMedia appends /{recordID}/media
        // to this.
        return serverUrl + "/organizations/"
                + URLEncoder.encode(user.getOrganizationID(), "UTF-8") + "/users/"
                + URLEncoder.encode(user.getBelnovelUserID(), "UTF-8") + "/records";
    }

    private List<ServerResponse> postRecords(List<Record> records) throws IOException
    {
        // the activity id is made on first read; it must be set before the records go out as JSON
        for (Record record : records)
        {
            record.getActivityID();
        }
        String answer = post(recordsUrl(), "application/json", GsonProvider.getGson()
                                                                           .toJson(records)
                                                                           .getBytes("UTF-8"));
        // A refused post yields one failure per record, so respond still finds an answer at every
        // index.
        if (answer == null)
            return failed(records, "The records server refused the user's access token.");

        List<ServerResponse> responses = new ArrayList<>();
        // The answer is parsed as a JSON array with one entry per record, in the order the records
        // were sent.
        Collections.addAll(responses, GsonProvider.getGson()
                                                  .fromJson(answer, ServerResponse[].class));
        return responses;
    }

    private ServerResponse postMedia(String recordID, Bitmap image) throws IOException
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The bitmap is encoded to PNG in memory, and those bytes become the request body.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String answer = post(recordsUrl() + "/" + URLEncoder.encode(recordID, "UTF-8") + "/media", "image/png",
                             png.toByteArray());
        // A refused image gives a failure that keeps the record id but carries the image error,
        // and respond reports it for the record.
        if (answer == null)
        {
            ServerResponse failure = new ServerResponse();
            failure.recordID = recordID;
            failure.errorMessage = "The records server refused the record's image.";
            return failure;
        }
        MediaServerResponse response = GsonProvider.getGson()
                                                   .fromJson(answer, MediaServerResponse.class);
        // The record id comes from the argument, so the returned answer still names the record and
        // isSuccessful can see it.
        response.recordID = recordID;
        return response;
    }

    private static List<ServerResponse> failed(List<Record> records, String message)
    {
        List<ServerResponse> responses = new ArrayList<>();
        for (Record record : records)
        {
            ServerResponse response = new ServerResponse();
            response.activityID = record.getActivityID();
            response.errorMessage = message;
            responses.add(response);
        }
        return responses;
    }

    /**
     * @return the answer's text, or null when the server answered with an error status
     * @throws IOException when the server could not be reached
     */
    private String post(String url, String contentType, byte[] body) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connect timeout is 15 s and read timeout 30 s; going past either throws an
            // IOException, which send treats as unreachable and queues.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Every request carries the user's access token as a bearer token.
            connection.setRequestProperty("Authorization", "Bearer " + user.getAccessToken());
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            try
            {
                out.write(body);
            }
            finally
            {
                out.close();
            }
            // Any status from 200 to 299 counts as success: 201 / 100 is 2, while 401 / 100 is 4
            // and returns null.
            if (connection.getResponseCode() / 100 != 2)
            {
                log.warn("Records server answered " + connection.getResponseCode() + " to " + url);
                return null;
            }
            return StreamUtils.readToString(connection.getInputStream());
        }
        finally
        {
            // Runs on every path, including the null return and thrown exceptions.
            connection.disconnect();
        }
    }

    /**
     * The unit that is queued and resent as a whole; records and image stay together, so a resend
     * posts the image again only after its record.
     */
    private static class Submission
    {
        final List<Record> records;
        final Bitmap image;
        final APIClientListener listener;
        /**
         * True for the one-record submit methods.
         */
        final boolean single;

        Submission(List<Record> records, Bitmap image, APIClientListener listener, boolean single)
        {
            this.records = records;
            this.image = image;
            this.listener = listener;
            this.single = single;
        }
    }
}
