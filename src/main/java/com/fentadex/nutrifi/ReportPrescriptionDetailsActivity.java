/*
 * Shows one patient record file with its comment thread, and lets the user add comments or open
 * the file itself. onCreate reads the record id, file id and content type from the launching
 * intent, draws a thumbnail, and queues a Volley GET that fills a reversed RecyclerView with
 * comments. Sending a comment posts a form request and, on success, queues the comment fetch
 * again. Opening the file either downloads it straight into the cache through the inner AsyncTask
 * or first probes it with a Volley image request, then hands the saved file to a PDF viewer or an
 * image dialog. Both network paths share one progress dialog field, so each showProgress(true) is
 * meant to be followed by a showProgress(false).
 */
package com.fentadex.nutrifi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.fentadex.nutrifi.adapters.CommentsAdapter;
import com.fentadex.nutrifi.fragments.ImageDailog;
import com.fentadex.nutrifi.util.AppUtil;
import com.fentadex.nutrifi.util.AppVolley;
import com.fentadex.nutrifi.vo.RecordCommentsVO;
import com.fentadex.nutrifi.webservices.WebServiceUrls;
import com.fentadex.vipulverma.R;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ReportPrescriptionDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Longer than the 23-character log tag limit that lint checks, which is why methods logging
     * with it carry the LongLogTag suppression.
     */
    private static final String TAG = "ReportPrescriptionDetailsActivity";
    private ImageView ivCommentButton;
    private EditText etComment;
    /**
     * Launching intent, kept so every request can reread the extras id, file_id and content_type;
     * a missing long extra reads as 0.
     */
    private Intent mIntent;
    /**
     * Shared queue from AppVolley; both the comment list fetch and the comment post go through it.
     */
    private RequestQueue mRequestQueue;
    private InputMethodManager imm;
    private TextView emptytext;
    /**
     * Holds only the most recently shown progress dialog, so showProgress(false) dismisses
     * whichever dialog was assigned last.
     */
    Dialog progress_dialog;
    RecyclerView recyclerView;
    CardView view_file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports_prescription_details);
        // A VmPolicy built with no detections enabled replaces any VM policy set earlier in the
        // process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        mIntent = getIntent();
        ImageView ivReportThumbnail = findViewById(R.id.iv_report_thumbnail);
        ivCommentButton = findViewById(R.id.iv_comment_button);
        ivCommentButton.setOnClickListener(this);
        etComment = findViewById(R.id.et_comment);
        emptytext = findViewById(R.id.emptytext);
        view_file = findViewById(R.id.view_file);
        mRequestQueue = AppVolley.getRequestQueue();


        // Runs after mIntent is assigned because the thumbnail choice reads the content_type
        // extra.
        setReportThumbnail(ivReportThumbnail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_upload_reports);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout draws item 0 at the bottom; combined with the newest-first sort, the
        // newest comment sits at the bottom of the list.
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);



        // The fetch starts at once; getReportComments opens the progress dialog before the request
        // is even queued.
        mRequestQueue.add(getReportComments());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ivReportThumbnail.setOnClickListener(this);
        view_file.setOnClickListener(this);
    }

    /**
     * true creates and stores a new dialog; false dismisses the stored one, so false must follow a
     * true in the same activity.
     */
    private void showProgress(boolean flag) {
        if (flag){
            progress_dialog = AppUtil.showProgressDialog(ReportPrescriptionDetailsActivity.this);
        }
        else{
            progress_dialog.dismiss();
        }
    }

    @SuppressLint("LongLogTag")
    private StringRequest getReportComments() {
        showProgress(true);
        // This map is only logged; the same two values reach the server through the query string
        // built below.
        Map<String, String> params = new HashMap<>();
        params.put("patientId", String.valueOf(AppUtil.getCurrentSelectedPatientId(getApplicationContext())));
        params.put("patientFileCollectionId", String.valueOf(mIntent.getLongExtra("id", 0)));
        Log.d(TAG, "params:" + params.toString());

        String recordCommentsUrl = "https://www.records-portal.example/recordComments/list?patientFileCollectionId="+ mIntent.getLongExtra("id", 0)+"&patientId="+AppUtil.getCurrentSelectedPatientId(getApplicationContext());
        Log.e(TAG, "url = " + recordCommentsUrl);

        StringRequest request = new StringRequest(Request.Method.GET, recordCommentsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, " response = " + response);
                // An empty body and the literal text "Comments not found" (any letter case) both
                // count as no comments and only reveal the empty label.
                if (response == null || response.length() == 0 || response.equalsIgnoreCase("Comments not found")) {
                    showProgress(false);
                    emptytext.setVisibility(View.VISIBLE);
                } else {
                    // Gson builds an ArrayList for a Collection type token, which is what lets the
                    // result be assigned to an ArrayList.
                    Type listType = new TypeToken<Collection<RecordCommentsVO>>() {
                    }.getType();
                    ArrayList<RecordCommentsVO> recordCommentsList = AppUtil.getGson().fromJson(response, listType);
                    // Newest comments first
                    Collections.sort(recordCommentsList, new Comparator<RecordCommentsVO>() {
                        @Override
                        public int compare(RecordCommentsVO lhs, RecordCommentsVO rhs) {
                            // Sorts by date descending; if either date is null the pair compares
                            // equal and keeps its order. Example: dates 1, 3, 2 become 3, 2, 1.
                            if (lhs.getCommentedDate() != null && rhs.getCommentedDate() != null) {
                                return rhs.getCommentedDate().compareTo(lhs.getCommentedDate());
                            }
                            return 0;
                        }
                    });



                    Log.e("recordCommentsListSize", recordCommentsList.size() + "");

                    if (recordCommentsList.size() == 0) {
                        emptytext.setVisibility(View.VISIBLE);

                    } else {
                        emptytext.setVisibility(View.GONE);
						// A fresh adapter is set on every successful fetch, replacing the previous
						// list instead of merging into it.
						CommentsAdapter commentsAdapter = new CommentsAdapter(ReportPrescriptionDetailsActivity.this, recordCommentsList);
                        recyclerView.setAdapter(commentsAdapter);
                        commentsAdapter.notifyDataSetChanged();

                    }
                    showProgress(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts, connection failures and all other errors each get their own toast, and
                // the dialog closes in every case.
                if (error instanceof com.android.volley.TimeoutError) {
                    AppUtil.showToast(ReportPrescriptionDetailsActivity.this, "TimeoutError");
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    AppUtil.showToast(ReportPrescriptionDetailsActivity.this, getString(R.string.networkError));
                } else {
                    AppUtil.showToast(ReportPrescriptionDetailsActivity.this, getString(R.string.server_error));
                }
                showProgress(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Adds the app's headers on top of Volley's defaults for every attempt, including
                // retries.
                return AppUtil.addHeadersForApp(getApplicationContext(), super.getHeaders());
            }
        };

        // Volley grows the timeout by timeout times the multiplier per retry: 3000 ms, then 9000
        // ms, then 27000 ms across the two retries.
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 2, 2.0f));
        return request;
    }

    /**
     * Builds a form-encoded POST of the typed comment; the caller queues it, and the dialog opens
     * immediately.
     */
    private StringRequest attachCommentToReport() {
        showProgress(true);
        String url = "https://www.records-portal.example" + WebServiceUrls.attachCommentToReport;
        Log.d(TAG, "url = " + url);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, " response = " + response);
                // An empty body or the text "Error in saving comment" is treated as a failed save
                // even though the HTTP call succeeded.
                if (response == null || response.length() == 0 || response.equalsIgnoreCase("Error in saving comment")) {
                    AppUtil.showToast(ReportPrescriptionDetailsActivity.this, "Unable to save comment.Please try again");
                } else {
                    // commit writes the flag synchronously, so it is stored before the list is
                    // refreshed.
                    PreferenceManager.getDefaultSharedPreferences(ReportPrescriptionDetailsActivity.this).edit().putBoolean("file_upload_status",true).commit();
                    etComment.setText("");
                    showProgress(false);
                    // Reloads the thread so the new comment appears; this opens a new progress
                    // dialog that the next line dismisses.
                    mRequestQueue.add(getReportComments());
                }
                showProgress(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error instanceof com.android.volley.TimeoutError) {
                    AppUtil.showToast(ReportPrescriptionDetailsActivity.this, "TimeoutError");
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    AppUtil.showToast(ReportPrescriptionDetailsActivity.this, getString(R.string.networkError));
                } else {
                    AppUtil.showToast(ReportPrescriptionDetailsActivity.this, "Failed to send comment.Please try again");
                }
                showProgress(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppUtil.addHeadersForApp(ReportPrescriptionDetailsActivity.this, super.getHeaders());
            }

            @SuppressLint("LongLogTag")
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("patientId", String.valueOf(AppUtil.getCurrentSelectedPatientId(ReportPrescriptionDetailsActivity.this)));
                params.put("patientFileCollectionId", String.valueOf(mIntent.getLongExtra("id", 0)));
                params.put("recordComment", etComment.getText().toString());
                params.put("appPackageName", "com.example.clinicapp");
                Log.d(TAG, "PARAMS=" + params.toString());
                return params;
            }
        };
        // 10 s initial timeout with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }

    /**
     * Picks the thumbnail by substring match on content_type: "image/jpeg" matches the image
     * branch, "application/pdf" gets the static icon, and any other type leaves the layout's
     * default image.
     */
    @SuppressLint("LongLogTag")
    private void setReportThumbnail(final ImageView ivReportThumbnail) {

        if (mIntent.getStringExtra("content_type").contains("image")) {
            // Placeholder shown until the thumbnail arrives or if its download fails.
            ivReportThumbnail.setImageResource(R.drawable.png_icon);
            String thumbnailUrl = "https://www.records-portal.example/patientWebservices/getImageThumbnail?id=" + mIntent.getLongExtra("file_id", 0) + "&patientId=" + AppUtil.getCurrentSelectedPatientId(ReportPrescriptionDetailsActivity.this);
            // Max width and height of 0 tell Volley to decode the bitmap at full size without
            // scaling.
            ImageRequest request = new ImageRequest(thumbnailUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            com.fentadex.nutrifi.util.Log.e("bitmap",bitmap.toString());
                            ivReportThumbnail.setImageBitmap(bitmap);
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            ivReportThumbnail.setImageResource(R.drawable.png_icon);
                        }
                    });
            AppVolley.getRequestQueue().add(request);
        } else if (mIntent.getStringExtra("content_type").contains("application/pdf")) {
            ivReportThumbnail.setImageResource(R.drawable.pdf_icon);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_comment_button:
                // The keyboard is hidden before validation, so it closes even when the comment is
                // empty.
                imm.hideSoftInputFromWindow(ivCommentButton.getWindowToken(), 0);
                // Only non-empty text is sent; whitespace-only text still passes this length
                // check.
                if (etComment.getText().toString().length() > 0) {
                    mRequestQueue.add(attachCommentToReport());
                } else {
                    AppUtil.showToast(getApplicationContext(), getString(R.string.toast_add_comment));
                }
                break;
            // Both the thumbnail and the view-file card open the same attachment.
            case R.id.iv_report_thumbnail:
            case R.id.view_file:
                createImageRequest(mIntent.getLongExtra("file_id", 0),
                        String.valueOf(AppUtil.getCurrentSelectedPatientId(getApplicationContext())),
                        mIntent.getStringExtra("content_type"));
                break;
        }
    }

    /**
     * Chooses how to fetch the attachment from the env string resource and the content type; when
     * the env is neither QANU nor PROD and the type is not a PDF, nothing is fetched.
     */
    private void createImageRequest(final long fileId, String patientId, final String content_type) {
        final String url = "https://www.records-portal.example/webservices/getPatientAttachment?id=" + fileId + "&patientId=" + patientId;
        Log.e("fileid--->", "" + fileId);
        Log.e("content_type--->", "" + content_type);
        Log.e("patientId--->", "" + patientId);
        Log.d("URL", "URL>>>" + url);

        // A pdf can't be decoded as an image, so it is downloaded directly.
        if (getString(R.string.env).equals("QANU") || content_type.equals("application/pdf")){

            // PDFs in any env, and every type under QANU, are downloaded directly. The file name
            // is built from the id, e.g. file id 42 saves as Large_42.pdf or Large_42.jpg.
            if (content_type.equals("application/pdf")) {
                com.fentadex.nutrifi.util.Log.e("content_type1",content_type);
                new DownloadFilePdfJpg(content_type).execute(url, "Large_" + fileId + ".pdf");
            } else {
                Log.e("content_type2",content_type);
                new DownloadFilePdfJpg(content_type).execute(url, "Large_" + fileId + ".jpg");
            }
        }
        else if (getString(R.string.env).equals("PROD")){
            // Under PROD, non-PDF files are first requested as a bitmap; the decoded bitmap is
            // only logged and the file is then downloaded again for display.
            ImageRequest request = new ImageRequest(url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            com.fentadex.nutrifi.util.Log.e("bitmap", bitmap.toString());
                            if (content_type.equals("application/pdf")) {
                                com.fentadex.nutrifi.util.Log.e("content_type1",content_type);
                                new DownloadFilePdfJpg(content_type).execute(url, "Large_" + fileId + ".pdf");
                            } else {
                                com.fentadex.nutrifi.util.Log.e("content_type2",content_type);
                                new DownloadFilePdfJpg(content_type).execute(url, "Large_" + fileId + ".jpg");
                            }
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            // Failures with no HTTP response, such as timeouts, end silently
                            // without a toast.
                            if (error.networkResponse == null) {
                                return;
                            }
                            int status = error.networkResponse.statusCode;
                            Log.d(TAG, "status: " + status);
                            // On a redirect, download the file from the redirect target
                            if ((HttpURLConnection.HTTP_MOVED_PERM == status) || (status == HttpURLConnection.HTTP_MOVED_TEMP) || (status == HttpURLConnection.HTTP_SEE_OTHER)) {
                                String location = error.networkResponse.headers.get("Location");
                                Log.d(TAG, "Location: " + location);
                                if (content_type.equals("application/pdf")) {
                                    new DownloadFilePdfJpg(content_type).execute(location, "Large_" + fileId + ".pdf");
                                } else {
                                    new DownloadFilePdfJpg(content_type).execute(location, "Large_" + fileId + ".jpg");
                                }
                            }
                        }
                    });
            AppVolley.getRequestQueue().add(request);
        }
    }

    /**
     * Downloads one URL into the cache folder on a background thread, then opens the saved file on
     * the UI thread. execute takes the URL and then the file name.
     */
    private class DownloadFilePdfJpg extends AsyncTask<String, Void, Void> {

        /**
         * fileName is set in doInBackground and reused in onPostExecute to locate the same file.
         */
        String fileName, content_type;
        File folder;
        /**
         * Set to true only after the whole body has been copied, so any exception leaves it false
         * and produces the network error toast.
         */
        boolean downloaded;

        public DownloadFilePdfJpg(String content_type) {
            this.content_type = content_type;
            // Files live under the app cache in a ClinicDocs subfolder, which the FileProvider
            // path must cover.
            folder = new File(getCacheDir(), "ClinicDocs");
        }

        @Override
        protected Void doInBackground(String... urlAndFileName) {
            String fileUrl = urlAndFileName[0];
            com.fentadex.nutrifi.util.Log.e("fileUrl view", fileUrl);
            fileName = urlAndFileName[1];
            com.fentadex.nutrifi.util.Log.e("fileName view", fileName);
            // mkdir creates a single level, which works because the cache directory already
            // exists.
            if (!folder.exists()) {
                folder.mkdir();
            }

            File pdfFile = new File(folder, fileName);
            if (!pdfFile.exists()) {
                try {
                    pdfFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                URL url = new URL(fileUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                // Opening the stream truncates the file, so a second download for the same id
                // overwrites the earlier copy rather than appending to it.
                FileOutputStream fileOutput = new FileOutputStream(pdfFile);

                InputStream in = connection.getInputStream();

                // Copies in 1 MiB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024 * 1024];
                int bufferLength = 0;
                while ((bufferLength = in.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.close();
                in.close();
                connection.disconnect();
                downloaded = true;
                com.fentadex.nutrifi.util.Log.e("done", "done " + fileUrl);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Rebuilds the path from fileName set in the background step; this relies on
            // doInBackground having run first.
            File pdfFile = new File(folder, fileName);
            Log.e("pdfFile", pdfFile.getAbsolutePath());
            if (!downloaded) {
                AppUtil.showToast(ReportPrescriptionDetailsActivity.this, getString(R.string.networkError));
                return;
            }
            if (content_type.equals("application/pdf")) {
                try {
                    // The authority must match the manifest's FileProvider, which is package name
                    // plus ".fileprovider", or getUriForFile throws.
                    Uri path = FileProvider.getUriForFile(ReportPrescriptionDetailsActivity.this, getPackageName() + ".fileprovider", pdfFile);
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(path, content_type);
                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Grants the viewer app temporary read access to the content URI, since the
                    // file is private to this app.
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(pdfIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ReportPrescriptionDetailsActivity.this, "No PDF available", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Skips the dialog when the activity is already finishing, because the dialog
                // needs a live activity window.
                if (!ReportPrescriptionDetailsActivity.this.isFinishing()) {
                    ImageDailog imageDailog = new ImageDailog(ReportPrescriptionDetailsActivity.this, pdfFile.getAbsolutePath());
                    imageDailog.showImageDialog();
                }
            }
        }
    }

}
